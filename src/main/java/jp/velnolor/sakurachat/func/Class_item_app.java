/*
 * Application-wide object that holds a timeline-update flag, which starts false. It builds the
 * chat-image and timeline folder URLs by appending fixed paths to the server URL from Constant.
 */
package jp.velnolor.sakurachat.func;

import android.app.Application;

public class Class_item_app extends Application {

    private Boolean timeline = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public Boolean getTimelineUpdate() {
        return this.timeline;
    }
    public void setTimelineUpdate(Boolean flag) {
        this.timeline = flag;
    }

    public String get_path_ChatData() {
        return new Constant().getServerUrl() + "app/images_chat/";
    }

    public String get_path_TimelineData() {
        return new Constant().getServerUrl() + "app/timeline/";
    }

}
