package com.crashlytics.android.answers;

/**
 * Stand-in for the Answers search event.
 */
public class SearchEvent extends AnswersEvent<SearchEvent> {

    public SearchEvent putQuery(String query) {
        return put("query", query);
    }
}
