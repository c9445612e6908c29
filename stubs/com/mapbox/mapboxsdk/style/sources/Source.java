// Stand-in for the Mapbox Android SDK (native renderer, can't load on the JVM): keeps the state the
// app sets and reads, draws nothing beyond a plain background.
package com.mapbox.mapboxsdk.style.sources;

public abstract class Source {
    private final String id;
    private SourceObserver observer;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() { return id; }

    public String getAttribution() { return ""; }

    /** Set by the style the source is added to, so data changes reach the map's listeners. */
    public interface SourceObserver { void onSourceChanged(String id); }

    public void setObserver(SourceObserver observer) { this.observer = observer; }

    protected void changed() {
        if (observer != null) observer.onSourceChanged(id);
    }
}
