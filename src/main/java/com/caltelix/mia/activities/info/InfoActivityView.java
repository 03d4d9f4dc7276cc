/*
 * Lets a caller obtain a context and show an error message given as a string resource ID.
 */
package com.caltelix.mia.activities.info;

import android.content.Context;

public interface InfoActivityView {

    Context getContext();

    void showAlertDialog(int error);
}
