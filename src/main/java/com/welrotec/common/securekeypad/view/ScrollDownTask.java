/*
 * Runnable that scrolls the keypad view's scroll view to its bottom; setMode posts it to run on
 * the UI thread later.
 */
package com.welrotec.common.securekeypad.view;

import android.view.View;

class ScrollDownTask implements Runnable {
	final SecureKeypadView view;

	ScrollDownTask(SecureKeypadView view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.scrollView.fullScroll(View.FOCUS_DOWN);
	}
}
