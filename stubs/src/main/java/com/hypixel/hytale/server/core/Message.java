// Stand-in for the Hytale server: a chat or page text, plain or a translation key.
package com.hypixel.hytale.server.core;

public class Message {
    private final String rawText;
    private final String translationKey;

    private Message(String rawText, String translationKey) {
        this.rawText = rawText;
        this.translationKey = translationKey;
    }

    public static Message raw(String text) {
        return new Message(text, null);
    }

    public static Message translation(String key) {
        return new Message(null, key);
    }

    public String getRawText() {
        return this.rawText;
    }

    public String getTranslationKey() {
        return this.translationKey;
    }
}
