package com.evmenex.droidsender.delegate;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class MessageDialog extends Dialog {
	private Context context = null;
	private String message = null;
	
	public Button positiveButton = null;
	public Button negativeButton = null;
	public TextView titleView = null;
	public TextView messageView = null;
	public ScrollView scrollView = null;
	
	/**
	 * Defaults used until resizeWindow reads the display size. create() uses dialogWidth as the
	 * window width.
	 */
	public int dialogWidth = 1000;
	public int dialogHeight = 800;

	public MessageDialog(Context context, int theme) {
		super(context, theme);

		this.context = context;
	}

	public void resizeWindow()
	{
		if(context==null) return;

		// On any failure the previous dialogWidth and dialogHeight are kept.
		try {
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			int screenWidth = wm.getDefaultDisplay().getWidth();
			int screenHeight = wm.getDefaultDisplay().getHeight();
	
			// A 1920x1080 screen gives 1280x720. A 1280x720 screen gives 960x540.
			dialogWidth = (screenWidth > 1280) ? screenWidth * 2 / 3 : screenWidth * 3 / 4;
			dialogHeight = (screenHeight > 720) ? screenHeight * 2 / 3 : screenHeight * 3 / 4;
	
			// Long messages get 7/8 of the screen instead, e.g. 1680x945 on 1920x1080.
			if (message != null && message.length() > 200) {
				dialogWidth = screenWidth * 7 / 8;
				dialogHeight = screenHeight * 7 / 8;
			}
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * messageView must already be set, as create() does before calling this. A null msg keeps the
	 * old text but still resizes.
	 */
	public void setMessage(String msg)
	{
		if(msg!=null)
		{
			Spanned htmlMsg = null;
			// Only text containing "<br>" is parsed as HTML. Any other markup is shown literally.
			if(msg.contains("<br>"))
			 htmlMsg = Html.fromHtml(msg);
			if(htmlMsg!=null)
				messageView.setText(htmlMsg);
			else
				messageView.setText(msg);
			message = msg;
		}
		resizeWindow();
	}
	
	@Override
	public void show()
	{
		super.show();
		
		// The negative button gets focus in preference to the positive one.
		if(negativeButton!=null && negativeButton.getVisibility()==View.VISIBLE)
			negativeButton.requestFocus();
		else if(positiveButton!=null && positiveButton.getVisibility()==View.VISIBLE)
			positiveButton.requestFocus();
	}

	/**
	 * Helper class for creating a custom dialog
	 */
	public static class MessageDialogBuilder {
		private int themeId;
		private int animationId;
		private int layoutId;
		private int containerId;
		private int titleId;
		private int messageId;
		private int scrollId;
		private int positiveButtonId;
		private int negativeButtonId;
		private int topDividerId;
		private int bottomDividerId;

		private Context context;
		private float alpha = 1.0f;
		private String title = null;
		private String message = null;
		private String positiveButtonText = null;
		private String negativeButtonText = null;
		private View contentView = null;
		private DialogInterface.OnClickListener positiveButtonClickListener = null;
		private DialogInterface.OnClickListener negativeButtonClickListener = null;
		private DialogInterface.OnKeyListener onKeyListener = null;
		private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = null;

		public MessageDialogBuilder(Context context, int themeId,
				int animationId, float alpha, int layoutId, int containerId,
				int titleId, int messageId, int scrollId, int positiveButtonId,
				int negativeButtonId, int topDividerId, int bottomDividerId) {
			this.context = context;

			this.themeId = themeId;
			this.animationId = animationId;
			this.alpha = alpha;
			this.layoutId = layoutId;
			this.containerId = containerId;
			this.titleId = titleId;
			this.messageId = messageId;
			this.scrollId = scrollId;
			this.positiveButtonId = positiveButtonId;
			this.negativeButtonId = negativeButtonId;
			this.topDividerId = topDividerId;
			this.bottomDividerId = bottomDividerId;
		}

		public MessageDialogBuilder setOnKeyListener(
				DialogInterface.OnKeyListener listener) {
			this.onKeyListener = listener;
			return this;
		}

		public MessageDialogBuilder setMessage(String message) {
			this.message = message;
			return this;
		}

		public MessageDialogBuilder setNegativeButton(String text,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = text;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public MessageDialog create(boolean show) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final MessageDialog dialog = new MessageDialog(context, themeId);
			View layout = inflater.inflate(layoutId, null);
			dialog.addContentView(layout, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			LinearLayout contentContainer = layout
					.findViewById(containerId);
			View divider1 = layout.findViewById(topDividerId);
			View divider2 = layout.findViewById(bottomDividerId);

			dialog.titleView = layout.findViewById(titleId);
			dialog.messageView = layout.findViewById(messageId);
			dialog.positiveButton = layout
					.findViewById(positiveButtonId);
			dialog.negativeButton = layout
					.findViewById(negativeButtonId);

			try {
				dialog.scrollView = layout.findViewById(scrollId);
				// Runs on every layout pass. It recomputes the dialog size and caps the scroll
				// area at the dialog height minus four text lines. With a text size of 30 and a
				// dialogHeight of 720, the cap is 600. If the scroll view is missing, there is no
				// cap.
				dialog.scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								dialog.resizeWindow();

								try {
									int maxScrollHeight = (int) dialog.messageView
											.getTextSize() * 4;
									if (maxScrollHeight < dialog.dialogHeight)
										maxScrollHeight = dialog.dialogHeight - maxScrollHeight;
									else
										maxScrollHeight = dialog.dialogHeight;
									if (dialog.scrollView.getHeight() > maxScrollHeight) {
										ViewGroup.LayoutParams scrollLayoutParams = dialog.scrollView
												.getLayoutParams();
										scrollLayoutParams.height = maxScrollHeight;
										dialog.scrollView
												.setLayoutParams(scrollLayoutParams);
									}
								} catch (Exception e) {
								}
							}
						});
			} catch (Exception e1) {
			}

			// Default button and key actions cancel and then dismiss the dialog.
			if (positiveButtonClickListener == null)
				positiveButtonClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialog.cancel();
						dialog.dismiss();
					}
				};
			if (negativeButtonClickListener == null)
				negativeButtonClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialog.cancel();
						dialog.dismiss();
					}
				};
			// A caller-supplied key listener replaces this one entirely. The dialog is not
			// cancelable, so without it back and escape do nothing.
			if (onKeyListener == null)
				onKeyListener = new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialogInterface, int keyCode,
							KeyEvent event) {
						if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
								&& event.getAction() == KeyEvent.ACTION_DOWN) {
							dialog.cancel();
							dialog.dismiss();
						}
						// Returning false lets the key event continue to the dialog's normal
						// handling.
						return false;
					}
				};

			if (title != null) {
				dialog.titleView.setText(title);
			} else {
				dialog.titleView.setVisibility(View.GONE);
			}
			// Called even when message is null, so the size is computed before the window width is
			// applied below.
			dialog.setMessage(message);

			// A custom content view replaces the container only when no message was given.
			if (message == null && contentView != null) {
				contentContainer.removeAllViews();
				contentContainer.addView(contentView, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}

			// Counts the visible buttons. The dividers are shown only when exactly one button is
			// visible.
			int buttonCount = 0;
			if (positiveButtonText != null && positiveButtonText.length() > 0) {
				dialog.positiveButton.setText(positiveButtonText);
				if (positiveButtonClickListener != null) {
					dialog.positiveButton
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									positiveButtonClickListener.onClick(dialog,
											DialogInterface.BUTTON_POSITIVE);
								}
							});
				}
				buttonCount++;
			} else {
				dialog.positiveButton.setVisibility(View.GONE);
			}
			if (negativeButtonText != null && negativeButtonText.length() > 0) {
				dialog.negativeButton.setText(negativeButtonText);
				if (negativeButtonClickListener != null) {
					dialog.negativeButton
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									negativeButtonClickListener.onClick(dialog,
											DialogInterface.BUTTON_NEGATIVE);
								}
							});
				}
				buttonCount++;
			} else {
				dialog.negativeButton.setVisibility(View.GONE);
			}
			if (buttonCount == 1) {
				divider1.setVisibility(View.VISIBLE);
				divider2.setVisibility(View.VISIBLE);
			}

			dialog.setOnKeyListener(onKeyListener);
			dialog.setContentView(layout);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);

			if (onGlobalLayoutListener != null)
				dialog.getWindow().getDecorView().getViewTreeObserver()
						.addOnGlobalLayoutListener(onGlobalLayoutListener);

			if (show)
				dialog.show();

			// The window attributes are applied whether or not the dialog was shown. The width
			// comes from the last resizeWindow.
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.width = dialog.dialogWidth;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.gravity = Gravity.CENTER;
			lp.alpha = alpha;
			dialog.getWindow().setWindowAnimations(animationId);
			dialog.getWindow().setAttributes(lp);

			return dialog;
		}

		public MessageDialogBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		public MessageDialogBuilder setPositiveButton(String text,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = text;
			this.positiveButtonClickListener = listener;
			return this;
		}

	}
}
