package ie.velvinor.lx.activities;

import android.os.Bundle;

/**
 * The hooks of an LX screen, called by its base activity's lifecycle and by ActivityController.
 */
public interface ILXActivity extends MenuNavigable {

    /** builds the screen's content for the current feed key */
    void createActivity(Bundle savedInstanceState);

    void resumeActivity();

    void pauseActivity();

    void destroyActivity();

    /** registers the screen with ActivityController, so that a menu pick can reset it */
    void addGxObservable();

    void removeGxObservable();

    /** sets the page view tracked when the screen resumes */
    void setPageViewValue();

    void setFeedLinkKey(String feedLinkKey);
}
