package com.qualator;

import com.qualator.util.Database;
import com.qualator.util.FontManager;

/**
 * The app's process-wide state: the database and font singletons, and the instance that
 * APIClient.applicantLog reads its context from.
 */
public class Application extends android.app.Application {
    private static Application instance;

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Database.INSTANCE = new Database(this);
        FontManager.INSTANCE = new FontManager(getAssets());
    }
}
