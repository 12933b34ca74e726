package com.afollestad.materialdialogs;

/**
 * Stand-in for material-dialogs' Theme: a light and a dark platform alert dialog theme.
 */
public class i {

    public static final int a = android.R.style.Theme_Material_Light_Dialog_Alert;
    public static final int b = android.R.style.Theme_Material_Dialog_Alert;
}
