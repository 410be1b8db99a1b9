package com.crashlytics.android.answers;

/**
 * Stand-in for Crashlytics Answers, an analytics service that no registry serves. It takes the
 * events the app logs and sends nothing anywhere.
 */
public class Answers {

    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logLogin(LoginEvent event) {
    }

    public void logSignUp(SignUpEvent event) {
    }

    public void logContentView(ContentViewEvent event) {
    }

    public void logSearch(SearchEvent event) {
    }
}
