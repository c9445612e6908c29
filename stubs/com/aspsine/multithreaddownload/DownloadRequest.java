// Stand-in for aspsine MultiThreadDownload (com.aspsine.multithreaddownload), which Maven Central does
// not serve: one file to fetch: its URL, the folder and the file name.
package com.aspsine.multithreaddownload;

import java.io.File;

public class DownloadRequest {
    private final String uri;
    private final File folder;
    private final CharSequence name;

    private DownloadRequest(String uri, File folder, CharSequence name) {
        this.uri = uri;
        this.folder = folder;
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public File getFolder() {
        return folder;
    }

    public CharSequence getName() {
        return name;
    }

    public static class Builder {
        private String uri;
        private File folder;
        private CharSequence name;

        public Builder setUri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder setFolder(File folder) {
            this.folder = folder;
            return this;
        }

        public Builder setName(CharSequence name) {
            this.name = name;
            return this;
        }

        public DownloadRequest build() {
            return new DownloadRequest(uri, folder, name);
        }
    }
}
