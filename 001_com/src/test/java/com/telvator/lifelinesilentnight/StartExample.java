package com.telvator.lifelinesilentnight;

import android.app.Dialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the phone app the way Android would and prints its first screen.
 */
@RunWith(PhoneRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Host.reset();
        StoryActivity story = Host.launch().get();
        // The first-run star pulses for about 3 s before the story shows.
        Host.advance(4000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:\n" + Host.texts(dialog.getWindow().getDecorView()));
        }
        System.out.println("Story rows:\n" + Host.texts((ListView) story.findViewById(R.id.listview)));
    }
}
