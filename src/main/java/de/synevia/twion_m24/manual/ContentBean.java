package de.synevia.twion_m24.manual;

import de.synevia.twion_m24.helpers.JSONParseObject;

import java.util.ArrayList;

/**
 * The quick manual, filled by Gson from the quickManualFileName asset.
 */
public class ContentBean implements JSONParseObject {

    private String title;

    private Topic[] topics;

    /**
     * The topics with pages, built once so the spinner positions stay valid.
     */
    private transient Topic[] actionBarItems;

    public String getTitle() {
        return title;
    }

    /**
     * All topics, including "techdata" and "safetyinstructions", which have no pages and are shown
     * by TwionMainActivity itself.
     */
    public Topic[] getTopics() {
        return topics;
    }

    /**
     * The topics ManualActivity can show, i.e. those with pages.
     */
    public Topic[] getActionBarItems() {
        if (actionBarItems == null) {
            ArrayList<Topic> items = new ArrayList<>();
            for (Topic topic : topics) {
                if (topic.getPages().length > 0) {
                    items.add(topic);
                }
            }
            actionBarItems = items.toArray(new Topic[items.size()]);
        }
        return actionBarItems;
    }

    /**
     * Returns null when no topic has this id.
     */
    public Topic findTopicById(String id) {
        for (Topic topic : topics) {
            if (topic.getId().equals(id)) {
                return topic;
            }
        }
        return null;
    }

    public static class Topic implements JSONParseObject {

        private String id;

        private String title;

        private Page[] pages;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public Page[] getPages() {
            return pages;
        }

        /**
         * The title, as the ArrayAdapters show it.
         */
        @Override
        public String toString() {
            return title;
        }
    }

    public static class Page implements JSONParseObject {

        /**
         * The label on the thumbnail, none when null.
         */
        private String pageNum;

        /**
         * Image URI for Picasso, e.g. file:///android_asset/manual/basics_1.png.
         */
        private String path;

        /**
         * Asset path of the page's video, empty or null when there is none.
         */
        private String videoPath;

        private ZoomableArea[] zoomableAreas;

        public String getPageNum() {
            return pageNum;
        }

        public String getPath() {
            return path;
        }

        public boolean hasVideo() {
            return videoPath != null && videoPath.length() > 0;
        }

        public String getVideoPath() {
            return videoPath;
        }

        public ZoomableArea[] getZoomableAreas() {
            return zoomableAreas;
        }
    }

    public static class ZoomableArea implements JSONParseObject {

        private ScaleDimensions scaleDimensions;

        public ScaleDimensions getScaleDimensions() {
            return scaleDimensions;
        }

        /**
         * x and w are fractions of the image width, y and h of its height; aspect is the image's
         * width / height.
         */
        public static class ScaleDimensions implements JSONParseObject {
            public float x;
            public float y;
            public float w;
            public float h;
            public float aspect;
        }
    }
}
