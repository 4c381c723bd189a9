package com.qualator.activity;

import android.os.Bundle;

import com.qualator.R;

/**
 * Questions and answers about using the app.
 */
public class FAQActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq_activity);
    }
}
