/*
 * Fills and animates the welcome page from the stored applicant and current interview. It shows a
 * hello line with the first name, a sentence naming the position and company with an optional
 * deadline date, and a button that moves the ViewPager to the next page. The views fade in one
 * after another, and three long presses on the greeting jump to the last page.
 */
package com.qualator.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.qualator.R;
import com.qualator.db.Applicant;
import com.qualator.db.Interview;
import com.qualator.util.Database;
import com.qualator.view.SimpleAnimator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TooltipFragmentWelcomAdapter implements TooltipFragment.ITooltipFragmentAdapter {

	private static final int MAX_NAME_LENGTH = 12;

	private final ViewPager container;

	public TooltipFragmentWelcomAdapter(ViewGroup container) {
		this.container = (ViewPager) container;
	}

	@Override
	public void initialize(Fragment fragment, View view) {

		Applicant applicant = Database.getApplicant();
		Interview interview = Database.getCurrentInterview();

		TextView greeting = (TextView) view.findViewById(R.id.greeting);
		TextView welcome = (TextView) view.findViewById(R.id.welcome);
		TextView startOff = (TextView) view.findViewById(R.id.startOff);

		SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy",
				Locale.ENGLISH);
		// firstName must be present in the applicant record, since toString is called on it
		// directly.
		String firstName = applicant.get("firstName").toString();
		greeting.setText(String.format("%s %s", fragment.getResources()
				.getString(R.string.hello),
				firstName.length() > MAX_NAME_LENGTH ? "" : firstName));

		String message;
		// The deadline is stored in seconds and multiplied by 1000 for Date. A value of zero means
		// no deadline, so the message without a date is used.
		if (interview.get("deadline").getInteger() * 1000L == 0L) {
			message = fragment.getResources().getString(
					R.string.your_interview_is_for_at,
					interview.get("position"), interview.get("company"));
		} else {
			message = fragment
					.getResources()
					.getString(
							R.string.your_interview_is_for_at_deadline,
							interview.get("position"),
							interview.get("company"),
							dateFormat.format(new Date(interview.get(
									"deadline").getInteger() * 1000L)));
		}
		welcome.setText(message);

		Button startInterview = (Button) view
				.findViewById(R.id.startInterview);
		startInterview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				container.setCurrentItem(container.getCurrentItem() + 1);
			}
		});
		greeting.setOnLongClickListener(new View.OnLongClickListener() {
			// The count lives in this listener and is never reset, so the third long press and
			// every later one jump to the last page of the adapter.
			private int longClicks = 0;

			@Override
			public boolean onLongClick(View v) {
				longClicks++;
				if (longClicks >= 3) {
					container.setCurrentItem(container.getAdapter().getCount() - 1);
				}
				return true;
			}

		});
		SimpleAnimator.FadeInAnimator fadeIn = new SimpleAnimator.FadeInAnimator(fragment.getActivity());
		// Starts are staggered: the greeting first, then the welcome text, then startOff and the
		// start button with the same settings.
		fadeIn.configure(100, 900).start(greeting);
		fadeIn.configure(1000, 800).start(welcome);
		fadeIn.configure(2500, 800).start(startOff);
		fadeIn.configure(2500, 800).start(startInterview);
	}

	@Override
	public void release() {
	}
}
