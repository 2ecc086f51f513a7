package com.evmenex.droidsender.delegate;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;

import java.nio.charset.Charset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.evmenex.droidsender.delegate.MessageDialog.MessageDialogBuilder;
import com.evmenex.telnetd.R;

@RunWith(RobolectricTestRunner.class)
public class DelegateTest {
	static MessageDialog dialog(String message, String... buttons) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MessageDialogBuilder builder = new MessageDialogBuilder(activity, R.style.WaxDialog, R.style.About_dialog, 0.8f,
				R.layout.dialog_alert, R.id.adg_root_view, R.id.adg_title_text, R.id.adg_message, R.id.adg_messageP,
				R.id.adg_confirm_btn, R.id.adg_cancel_btn, R.id.adg_left_padding, R.id.adg_right_padding);
		builder.setMessage(message);
		if (buttons.length > 0) builder.setPositiveButton(buttons[0], null);
		if (buttons.length > 1) builder.setNegativeButton(buttons[1], null);
		return builder.create(true);
	}

	@Test
	public void messageDialogSizeFollowsTheScreenAndTheMessage() {
		RuntimeEnvironment.setQualifiers("w1920dp-h1080dp-mdpi");
		MessageDialog dialog = dialog("short");
		assertEquals(1280, dialog.dialogWidth);
		assertEquals(720, dialog.dialogHeight);
		assertEquals(1280, dialog.getWindow().getAttributes().width);
		dialog.setMessage("x".repeat(201));
		assertEquals(1680, dialog.dialogWidth);
		assertEquals(945, dialog.dialogHeight);

		RuntimeEnvironment.setQualifiers("w1280dp-h720dp-mdpi");
		dialog = dialog("x".repeat(200));
		assertEquals(960, dialog.dialogWidth);
		assertEquals(540, dialog.dialogHeight);
	}

	@Test
	public void aLoneButtonShowsTheDividers() {
		MessageDialog lone = dialog("one", "OK");
		assertEquals(View.GONE, lone.negativeButton.getVisibility());
		assertEquals(View.VISIBLE, lone.findViewById(R.id.adg_left_padding).getVisibility());
		assertEquals(View.VISIBLE, lone.findViewById(R.id.adg_right_padding).getVisibility());
		MessageDialog two = dialog("two", "OK", "Cancel");
		assertEquals(View.GONE, two.findViewById(R.id.adg_left_padding).getVisibility());
		assertEquals(View.GONE, two.findViewById(R.id.adg_right_padding).getVisibility());
		two.negativeButton.performClick();
		assertFalse(two.isShowing());
	}

	@Test
	public void mediaMetaUnescapesInItsOrderAndDecodesGbk() {
		assertEquals("&lt;", MediaMeta.unescapeHtml("&amp;lt;"));
		assertEquals("<a href=\"x\"> & ", MediaMeta.unescapeHtml("&lt;a href=&quot;x&quot;&gt; &amp;&nbsp;"));
		assertEquals(" ", MediaMeta.unescapeHtml("&amp;nbsp;"));
		assertEquals("中文<&", MediaMeta.gtu("中文&lt;&amp;".getBytes(Charset.forName("GBK"))));
		assertEquals("", MediaMeta.gtu(null));
	}
}
