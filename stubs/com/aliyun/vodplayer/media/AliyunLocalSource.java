/*
 * Stand-in for the Aliyun VOD player SDK (not served; a native player): a plain player that keeps
 * its state and position on the main looper clock and reports loading, prepared, first frame,
 * seek, completion and stop to the app's listeners. It decodes and draws nothing.
 */
package com.aliyun.vodplayer.media;

/** A video given by its URL or local path. */
public class AliyunLocalSource {
    private final String source;

    AliyunLocalSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public static class AliyunLocalSourceBuilder {
        private String source;

        public void setSource(String source) {
            this.source = source;
        }

        public AliyunLocalSource build() {
            return new AliyunLocalSource(source);
        }
    }
}
