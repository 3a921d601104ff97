// Stand-in for the sign-in SDK: its resource ids, pointing at the app's own resources of the same names.
package com.dradalin.ui;

public final class R {
    public static final class string {
        public static int choose_photo = ai.zalberia.app.R.string.choose_photo;
        public static int edit_avatar = ai.zalberia.app.R.string.edit_avatar;
        public static int remove_photo = ai.zalberia.app.R.string.remove_photo;
        public static int take_a_photo = ai.zalberia.app.R.string.take_a_photo;
    }

    public static final class drawable {
        public static int ic_edit = ai.zalberia.app.R.drawable.ic_edit;
    }
}
