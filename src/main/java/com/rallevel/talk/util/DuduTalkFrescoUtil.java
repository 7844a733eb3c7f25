/*
 * Loads images into Fresco SimpleDraweeViews from a string URI or an animated WebP URI.
 */
package com.rallevel.talk.util;

import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

public class DuduTalkFrescoUtil {
    public static void setImageUri(SimpleDraweeView imageView, String uri)
    {
        // This is null for a null or empty string and for any prefix DuduTalkUriUtil.parse does
        // not handle, and that null is passed to the view.
        Uri newUri = DuduTalkUriUtil.parse(uri);
        imageView.setImageURI(newUri);
    }

    /**
     * Null arguments are ignored. play decides whether the animation starts on load.
     */
    public static void playAnimatedWebp(SimpleDraweeView draweeView, Uri webpUri, boolean play) {
        if (draweeView == null || webpUri == null) {
            return;
        }
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(webpUri)
                .setAutoPlayAnimations(play)
                .setOldController(draweeView.getController())
                .build();
        draweeView.setController(controller);
    }
}
