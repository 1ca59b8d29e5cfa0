// Stand-in for ShareSDK's entry point: hands out platforms by name and holds the answer they give.
// Without a test's own call every authorize()/share() reports onError("not available");
// setTestAnswerComplete(map) makes the following calls report onComplete with the map,
// setTestAnswerCancel() makes them report onCancel, clearTestAnswer() restores the failure.
package cn.sharesdk.framework;

import java.util.HashMap;

public class ShareSDK {

    static final int ANSWER_ERROR = 0;
    static final int ANSWER_COMPLETE = 1;
    static final int ANSWER_CANCEL = 2;

    static int answer = ANSWER_ERROR;
    static HashMap<String, Object> answerMap;

    // A new platform object for each call, as no account is kept between calls.
    public static Platform getPlatform(String name) {
        return new Platform(name);
    }

    public static void setTestAnswerComplete(HashMap<String, Object> res) {
        answer = ANSWER_COMPLETE;
        answerMap = res;
    }

    public static void setTestAnswerCancel() {
        answer = ANSWER_CANCEL;
        answerMap = null;
    }

    public static void clearTestAnswer() {
        answer = ANSWER_ERROR;
        answerMap = null;
    }
}
