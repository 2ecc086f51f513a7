/*
 * Provides a floating, draggable column of buttons that opens a popup of drawing controls and
 * reports every choice through DoodleMenuListener. Touches on the column go to onTouch, which
 * moves the menu within the screen for drags and forwards short touches to onClick. The size
 * button opens the tool panel: a tool row with collapsible color and size rows. The color button
 * opens a bar with a direction pad plus menu, home and back controls that send key codes. The
 * current tool, color and stroke width live in static fields shared by the menu and its popup, and
 * each layout pass posts a task that moves the open popup with the menu.
 */
package com.evmenex.droidsender.doodle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import com.evmenex.droidsender.delegate.DoodleLayoutRes;

/**
 * The root view and every button report touches here, and onTouch decides between a drag and a
 * tap. Only taps reach onClick, which toggles the popup or sends a key code.
 */
public class DoodleMenu extends RelativeLayout implements View.OnTouchListener, View.OnClickListener {

    /**
     * Each callback is made only after a null check on the popup's listener field, so without a
     * listener the menu still changes its icons and frames but reports nothing. onToolbarToggled
     * gets 1 when the tool panel opens and 0 when hideSubPanels closes a shown panel. onKeyPressed
     * gets KeyEvent key codes.
     */
    public interface DoodleMenuListener {

        void onToolChanged(int selectedToolIndex);
        void onUndo();
        void onRedo();
        void onColorChanged(int selectedColor);
        void onSizeChanged(int selectedWidth);
        void onKeyPressed(int keyCode);
        void onToolbarToggled(int show);
        void onToolbarClosed();
    }
    /**
     * One PopupWindow shows either panelLayout or bottomBar: each show method empties
     * contentLayout before adding its view, so the two never appear together. As an inner class,
     * its field initializers and row builders use the enclosing menu's inflater and dpToPx.
     */
    public class DoodlePopup extends PopupWindow implements PopupWindow.OnDismissListener {

        public RelativeLayout contentLayout;

        /**
         * Array position is the tool index the click handler tests: 0 toggles the color and size
         * rows, 1 and 2 pick a drawing tool, 3 closes the toolbar, 4 undoes and 5 redoes.
         */
        private int[] toolIcons = new int[]{DoodleLayoutRes.drawableToolOptions, DoodleLayoutRes.drawableToolSecondary, DoodleLayoutRes.drawableToolPrimary, DoodleLayoutRes.drawableToolClose, DoodleLayoutRes.drawableToolUndo, DoodleLayoutRes.drawableToolRedo};
        private int[] colors = new int[]{Color.RED, Color.YELLOW, Color.BLUE, Color.GREEN, Color.BLACK, Color.CYAN};
        /**
         * Values are pixels, so each entry is both the width reported through onSizeChanged and
         * the diameter of its dot in the size row. Example: at density 2.0, dpToPx(3) gives 6 and
         * dpToPx(20) gives 40.
         */
        private int[] strokeSizes = new int[]{dpToPx(3), dpToPx(6), dpToPx(10), dpToPx(12), dpToPx(16), dpToPx(20)};

        /**
         * setAnchor stores the menu's left and top here. anchorX is compared with half of
         * popupScreenWidth to open the popup on the left or the right of the menu, and
         * updatePosition overwrites both before moving the window.
         */
        private int anchorX, anchorY;
        private View anchorView;
        private int popupScreenWidth;
        /**
         * These heights are measured at build time and only ever raised when a later measurement
         * is larger. They center the popup vertically on its anchor button.
         */
        private int bottomBarHeight, toolRowHeight;
        public DoodleMenuListener listener;

        private LinearLayout bottomBar, panelLayout, toolRow, sizeRow, colorRow;
        private RelativeLayout selectedToolItem, selectedSizeItem, selectedColorItem;

        /**
         * Builds one item per toolIcons entry, each a 32dp square holding a 26dp icon and a 29dp
         * frame, both centered. The frame's selection drawable marks the active drawing tool,
         * starting with the item whose index equals the static selectedToolIndex.
         */
        private LinearLayout buildToolRow(Context context) {
            LinearLayout toolRow = new LinearLayout(context);
            toolRow.setGravity(Gravity.CENTER);
            toolRow.setOrientation(LinearLayout.HORIZONTAL);
            toolRow.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            for (int tool = 0; tool < this.toolIcons.length; tool++) {
                View toolItem = inflater.inflate(DoodleLayoutRes.layoutToolItem, null);
                final ImageView toolIcon = toolItem.findViewById(DoodleLayoutRes.idToolIcon);
                final RelativeLayout toolButton = toolItem.findViewById(DoodleLayoutRes.idToolButton);
                final RelativeLayout selectionFrame =  toolItem.findViewById(DoodleLayoutRes.idToolFrame);
                final int toolIndex = tool;
                toolButton.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(32), dpToPx(32)));
                RelativeLayout.LayoutParams toolIconParams = new RelativeLayout.LayoutParams(dpToPx(26), dpToPx(26));
                toolIconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                toolIcon.setLayoutParams(toolIconParams);
                toolIcon.setImageResource(this.toolIcons[toolIndex]);
                RelativeLayout.LayoutParams selectionFrameParams =  new RelativeLayout.LayoutParams(dpToPx(29), dpToPx(29));
                selectionFrameParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                selectionFrame.setLayoutParams(selectionFrameParams);
                selectionFrame.setBackgroundColor(Color.TRANSPARENT);
                if (selectedToolIndex == toolIndex) {
                    selectionFrame.setBackgroundResource(DoodleLayoutRes.drawableSelectionFrame);
                    this.selectedToolItem = selectionFrame;
                }
                toolButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DoodlePopup.this.selectedToolItem != null) {
                            DoodlePopup.this.selectedToolItem.setBackgroundColor(Color.TRANSPARENT);
                        }
                        // Every clicked item becomes the current one, so the next click first
                        // clears this frame. The two calls at the end of the handler then redraw
                        // the highlight on tool 1 or 2, so it stays on the drawing tool even after
                        // undo, redo, close or the options toggle.
                        DoodlePopup.this.selectedToolItem = selectionFrame;
                        if (toolIndex == 0) {
                            // The first tool toggles the color and size rows
                            if (colorRow.isShown() && sizeRow.isShown()) {
                                colorRow.setVisibility(View.GONE);
                                sizeRow.setVisibility(View.GONE);
                                // Restores the normal icon when the rows collapse; onDismiss also
                                // resets the opened icon set in the other branch.
                                toolIcon.setImageResource(toolIcons[toolIndex]);
                            } else {
                                colorRow.setVisibility(View.VISIBLE);
                                sizeRow.setVisibility(View.VISIBLE);
                                toolIcon.setImageResource(DoodleLayoutRes.drawableOpened);
                            }
                        } else if (toolIndex == 1) {
                            // Writes the shared static value, so the choice outlives the popup and
                            // is replayed to the listener when the size button reopens the panel.
                            selectedToolIndex = 1;
                            if (DoodlePopup.this.listener!= null){
                                DoodlePopup.this.listener.onToolChanged(DoodleMenu.selectedToolIndex);
                            }
                        } else if (toolIndex == 2) {
                            selectedToolIndex = 2;
                            if (DoodlePopup.this.listener!= null){
                                DoodlePopup.this.listener.onToolChanged(DoodleMenu.selectedToolIndex);
                            }
                        } else if (toolIndex == 3) {
                            if (DoodlePopup.this.listener!= null){
                                DoodlePopup.this.listener.onToolbarClosed();
                            }
                        } else if (toolIndex == 4) {
                           if (DoodlePopup.this.listener!= null){
                               DoodlePopup.this.listener.onUndo();
                           }
                        } else if (toolIndex == 5) {
                            if (DoodlePopup.this.listener!= null){
                                DoodlePopup.this.listener.onRedo();
                            }
                        }
                        // 3 - selectedToolIndex maps 2 to 1 and 1 to 2, clearing the frame of the
                        // other drawing tool. Example: after a click on tool 1, child 2 loses its
                        // frame and child 1 gets it. This handler stores only 1 or 2, and the
                        // field starts at 2.
                        toolRow.getChildAt(3 - selectedToolIndex).findViewById(DoodleLayoutRes.idToolFrame).setBackgroundColor(Color.TRANSPARENT);
                        toolRow.getChildAt(selectedToolIndex).findViewById(DoodleLayoutRes.idToolFrame).setBackgroundResource(DoodleLayoutRes.drawableSelectionFrame);
                    }
                });

                toolRow.addView(toolItem);
            }
            return toolRow;
        }

        /**
         * Returns a click handler bound to one swatch. It moves the frame from the previous swatch
         * to this one, stores the color in the static selectedColor and reports it. Clicking the
         * already selected swatch clears and reapplies the same frame and reports the color again.
         */
        private OnClickListener selectedColor(final RelativeLayout selectionFrame, final int color) {
            return new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DoodlePopup.this.selectedColorItem != null) {
                        DoodlePopup.this.selectedColorItem.setBackgroundColor(Color.TRANSPARENT);
                    }
                    DoodlePopup.this.selectedColorItem = selectionFrame;
                    DoodlePopup.this.selectedColorItem.setBackgroundResource(DoodleLayoutRes.drawableSelectionFrame);
                    selectedColor = color;
                    if (DoodlePopup.this.listener!= null){
                        DoodlePopup.this.listener.onColorChanged(DoodleMenu.selectedColor);
                    }
                }
            };
        }

        /**
         * Builds one swatch per colors entry in array order. A swatch gets the initial frame when
         * its color equals the static selectedColor, so with the default Color.RED the first
         * swatch starts marked. If no entry matches, selectedColorItem stays null and the first
         * click has nothing to clear.
         */
        private LinearLayout buildColorRow(Context context) {
            LinearLayout colorRow = new LinearLayout(context);
            colorRow.setGravity(Gravity.CENTER);
            colorRow.setOrientation(LinearLayout.HORIZONTAL);
            LayoutParams colorRowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            colorRowParams.topMargin = dpToPx(1);
            colorRow.setLayoutParams(colorRowParams);
            for (int index = 0; index < this.colors.length; index++) {
                final int color = this.colors[index];
                View colorItem = inflater.inflate(DoodleLayoutRes.layoutColorItem, null);
                ImageView colorIcon = colorItem.findViewById(DoodleLayoutRes.idColorSwatch);
                RelativeLayout selectionFrame = colorItem.findViewById(DoodleLayoutRes.idColorFrame);
                RelativeLayout colorHolder = colorItem.findViewById(DoodleLayoutRes.idColorHolder);
                colorHolder.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(32), dpToPx(32)));
                RelativeLayout.LayoutParams colorIconParams = new RelativeLayout.LayoutParams(dpToPx(26), dpToPx(26));
                colorIconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                colorIcon.setLayoutParams(colorIconParams);
                colorIcon.setBackgroundColor(color);
                RelativeLayout.LayoutParams selectionFrameParams =  new RelativeLayout.LayoutParams(dpToPx(29), dpToPx(29));
                selectionFrameParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                selectionFrame.setLayoutParams(selectionFrameParams);
                selectionFrame.setBackgroundColor(Color.TRANSPARENT);
                if (selectedColor == color) {
                    selectionFrame.setBackgroundResource(DoodleLayoutRes.drawableSelectionFrame);
                    this.selectedColorItem = selectionFrame;
                }
                selectionFrame.setOnClickListener(selectedColor(selectionFrame, color));
                colorRow.addView(colorItem);
            }
            // The color and size rows start collapsed and take no space. Tool 0 opens them.
            colorRow.setVisibility(View.GONE);
            return colorRow;
        }

        /**
         * Same pattern as the color handler: moves the frame, stores the pixel width in the static
         * selectedWidth and reports it through onSizeChanged.
         */
        private OnClickListener selectedSize(final RelativeLayout selectionFrame, final int strokeWidth) {
            return new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DoodlePopup.this.selectedSizeItem != null) {
                        DoodlePopup.this.selectedSizeItem.setBackgroundColor(Color.TRANSPARENT);
                    }
                    DoodlePopup.this.selectedSizeItem = selectionFrame;
                    DoodlePopup.this.selectedSizeItem.setBackgroundResource(DoodleLayoutRes.drawableSelectionFrame);
                    selectedWidth = strokeWidth;
                    if (DoodlePopup.this.listener!= null){
                        DoodlePopup.this.listener.onSizeChanged(DoodleMenu.selectedWidth);
                    }
                }
            };
        }

        /**
         * Each dot is sized to its own stroke width in pixels, so the row previews the line
         * thickness inside fixed 32dp holders.
         */
        private LinearLayout buildSizeRow(Context context) {
            LinearLayout sizeRow = new LinearLayout(context);
            sizeRow.setGravity(Gravity.CENTER);
            sizeRow.setOrientation(LinearLayout.HORIZONTAL);
            LayoutParams sizeRowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            sizeRowParams.topMargin = dpToPx(1);
            sizeRow.setLayoutParams(sizeRowParams);
            for (int index = 0; index < this.strokeSizes.length; index++) {
                final int strokeWidth = this.strokeSizes[index];
                View sizeItem = inflater.inflate(DoodleLayoutRes.layoutSizeItem, null);
                ImageView sizeIcon = sizeItem.findViewById(DoodleLayoutRes.idSizeDot);
                RelativeLayout selectionFrame = sizeItem.findViewById(DoodleLayoutRes.idSizeFrame);
                RelativeLayout sizeHolder = sizeItem.findViewById(DoodleLayoutRes.idSizeHolder);
                sizeIcon.setImageResource(DoodleLayoutRes.drawableSizeDot);
                RelativeLayout.LayoutParams sizeIconParams = new RelativeLayout.LayoutParams(strokeWidth, strokeWidth);
                sizeIconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                sizeIcon.setLayoutParams(sizeIconParams);
                sizeHolder.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(32), dpToPx(32)));
                RelativeLayout.LayoutParams selectionFrameParams =  new RelativeLayout.LayoutParams(dpToPx(29), dpToPx(29));
                selectionFrameParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                selectionFrame.setLayoutParams(selectionFrameParams);
                selectionFrame.setBackgroundColor(Color.TRANSPARENT);
                // A selectedWidth of 0 or less means no size has been chosen yet, and it becomes
                // the smallest stroke, so the first dot is marked and the listener later gets a
                // real width. Example: the default 0 becomes dpToPx(3), 6 at density 2.0. Only the
                // first pass through the loop can change it.
                if (selectedWidth <= 0) {
                    selectedWidth = this.strokeSizes[0];
                }
                if (selectedWidth == strokeWidth) {
                    selectionFrame.setBackgroundResource(DoodleLayoutRes.drawableSelectionFrame);
                    this.selectedSizeItem = selectionFrame;
                }
                selectionFrame.setOnClickListener(selectedSize(selectionFrame, strokeWidth));
                sizeRow.addView(sizeItem);
            }
            sizeRow.setVisibility(View.GONE);
            return sizeRow;
        }

        /**
         * Creates a wrap-content popup around contentLayout, whose 2px padding over the gray
         * background forms a border around whichever view is shown. initContent builds the panel
         * and the bar once, and every show call reuses them.
         */
        public DoodlePopup(Context context) {
            super(context);
            this.setOnDismissListener(this);
            setWidth(LayoutParams.WRAP_CONTENT);
            setHeight(LayoutParams.WRAP_CONTENT);
            this.contentLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            this.contentLayout.setLayoutParams(contentLayoutParams);
            this.contentLayout.setPadding(2, 2, 2, 2);
            this.contentLayout.setBackgroundColor(0xFF777777);
            setContentView(this.contentLayout);
            // A non-null background drawable. On older platform versions PopupWindow handles
            // outside touches and back-key dismissal only when a background is set.
            setBackgroundDrawable(new BitmapDrawable());
            initContent(context);
            DoodleLayoutRes.applyAlpha(this.contentLayout, 0.8f);
        }
        /**
         * Builds the tool panel (tool row, then the collapsed color and size rows, stacked
         * vertically) and the bottom bar. Each control on the bar's direction pad, and its menu,
         * home and back controls, forwards one key code to the listener.
         */
        private void initContent(Context context) {
            this.panelLayout = new LinearLayout(context);
            this.panelLayout.setGravity(Gravity.CENTER);
            this.panelLayout.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams panelLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            this.panelLayout.setLayoutParams(panelLayoutParams);
            this.toolRow = buildToolRow(context);
            this.panelLayout.addView(this.toolRow);
            // A raw 100 decodes as an UNSPECIFIED MeasureSpec, because the mode lives in the top
            // two bits, so the row is measured at its natural size before it has a window. That
            // height seeds toolRowHeight.
            this.toolRow.measure(100, 100);
            this.toolRowHeight = this.toolRow.getMeasuredHeight();
            this.colorRow = buildColorRow(context);
            this.panelLayout.addView(this.colorRow);
            this.sizeRow = buildSizeRow(context);
            this.panelLayout.addView(this.sizeRow);
            DoodleLayoutRes.applyAlpha(this.panelLayout, 0.8f);
            DoodleControls controls = new DoodleControls();
            this.bottomBar = (LinearLayout) inflater.inflate(DoodleLayoutRes.layoutBottomBar, null);
            // The pad's sizes come from dimension resources; the inner size is halved before it is
            // passed in.
            DoodleControls.DirectionPad pad = controls.new DirectionPad(context, context.getResources().getDimensionPixelSize(DoodleLayoutRes.dimenPadSize), context.getResources().getDimensionPixelSize(DoodleLayoutRes.dimenPadInner)/2, 10, context.getResources().getDimensionPixelSize(DoodleLayoutRes.dimenPadButton), 13);
            pad.setOnControllerKeyListener(new DoodleControls.ControllerKeyListener() {

                @Override
                public void onUp() {
                    if (DoodlePopup.this.listener!= null){
                        DoodlePopup.this.listener.onKeyPressed(KeyEvent.KEYCODE_DPAD_UP);
                    }
                }

                @Override
                public void onRight() {
                    if (DoodlePopup.this.listener!= null){
                        DoodlePopup.this.listener.onKeyPressed(KeyEvent.KEYCODE_DPAD_RIGHT);
                    }
                }

                @Override
                public void onLeft() {
                    if (DoodlePopup.this.listener!= null){
                        DoodlePopup.this.listener.onKeyPressed(KeyEvent.KEYCODE_DPAD_LEFT);
                    }
                }

                @Override
                public void onDown() {
                    if (DoodlePopup.this.listener!= null){
                        DoodlePopup.this.listener.onKeyPressed(KeyEvent.KEYCODE_DPAD_DOWN);
                    }
                }

                @Override
                public void onCenter() {
                    if (DoodlePopup.this.listener!= null){
                        DoodlePopup.this.listener.onKeyPressed(KeyEvent.KEYCODE_DPAD_CENTER);
                    }
                }
            });
            ((LinearLayout) this.bottomBar.findViewById(DoodleLayoutRes.idPadContainer)).addView(pad);
            // Measured the same unconstrained way, after the pad is added so the pad counts toward
            // bottomBarHeight.
            this.bottomBar.measure(100, 100);
            this.bottomBarHeight = this.bottomBar.getMeasuredHeight();
            DoodleLayoutRes.applyAlpha(this.bottomBar, 0.8f);
            RelativeLayout menu = this.bottomBar.findViewById(DoodleLayoutRes.idBarMenu);
            menu.setClickable(true);
            menu.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DoodlePopup.this.listener!= null){
                        DoodlePopup.this.listener.onKeyPressed(KeyEvent.KEYCODE_MENU);
                    }
                }
            });
            RelativeLayout home = this.bottomBar.findViewById(DoodleLayoutRes.idBarHome);
            home.setClickable(true);
            home.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DoodlePopup.this.listener!= null){
                        DoodlePopup.this.listener.onKeyPressed(KeyEvent.KEYCODE_HOME);
                    }
                }
            });
            RelativeLayout back = this.bottomBar.findViewById(DoodleLayoutRes.idBarBack);
            back.setClickable(true);
            back.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DoodlePopup.this.listener!= null){
                        DoodlePopup.this.listener.onKeyPressed(KeyEvent.KEYCODE_BACK);
                    }
                }
            });
        }
        public void setListener(DoodleMenuListener listener) {
            this.listener = listener;
        }
        public void setScreenSize(int screenWidth, int screenHeight) {
            // Only the width is kept. popupScreenWidth is compared with horizontal anchor
            // positions to choose which side the popup opens on.
            this.popupScreenWidth = screenWidth;
        }

        /**
         * Swaps the panel into the popup and re-measures it so the rows' current visibility
         * counts. showAsDropDown starts at the anchor's bottom-left corner, so offsetY subtracts
         * the anchor height to reach its top, adds half the height difference to center the tool
         * row on the button, then moves up 1dp. Example: anchor 68px, tool row 64px, density 2
         * gives -68 + 2 - 2 = -68.
         */
        public void showPanel(View anchor) {
            this.contentLayout.removeAllViews();
            this.contentLayout.addView(this.panelLayout);
            this.anchorView = anchor;
            panelLayout.measure(100, 100);
            if (this.toolRowHeight < this.toolRow.getMeasuredHeight()) {
                this.toolRowHeight = this.toolRow.getMeasuredHeight();
            }
            // In the right half of the screen the popup opens to the left by its own width plus
            // 5dp; otherwise it starts at the anchor's right edge. Example: popupScreenWidth 1080
            // and anchorX 700 give 700 > 540, so a 200px panel at density 2 gets offsetX -210.
            int offsetX = this.anchorX > this.popupScreenWidth / 2 ? - (this.panelLayout.getMeasuredWidth() + dpToPx(5)) : anchor.getMeasuredWidth() + dpToPx(0);
            int offsetY = -anchor.getHeight() + (anchor.getHeight() - this.toolRowHeight) / 2 - dpToPx(1);
            this.showAsDropDown(anchor, offsetX, offsetY);
        }

        /**
         * Uses the same placement as showPanel, applied to the bottom bar and centered with
         * bottomBarHeight.
         */
        public void showBottomBar(View anchor) {
            this.contentLayout.removeAllViews();
            this.contentLayout.addView(this.bottomBar);
            this.anchorView = anchor;
            bottomBar.measure(100, 100);
            if (this.bottomBarHeight < this.bottomBar.getMeasuredHeight()) {
                this.bottomBarHeight = this.bottomBar.getMeasuredHeight();
            }
            int offsetX = this.anchorX > this.popupScreenWidth / 2 ? - (this.bottomBar.getMeasuredWidth() + dpToPx(5)) : anchor.getMeasuredWidth() + dpToPx(0);
            int offsetY = -anchor.getHeight() + (anchor.getHeight() - this.bottomBarHeight) / 2 - dpToPx(1);
            this.showAsDropDown(anchor, offsetX, offsetY);
        }

        /**
         * Removing the view after dismissing leaves contentLayout empty, so both panelLayout and
         * bottomBar report not shown until the next show call.
         */
        public void dismissPopup() {
            this.dismiss();
            contentLayout.removeAllViews();
        }

        /**
         * Reports 0 to the listener only when the panel was visible. It then collapses both rows,
         * so the next showPanel opens with only the tool row, and dismisses.
         */
        public void hideSubPanels() {
            if (isPanelShown()){
                if (this.listener!= null){
                    this.listener.onToolbarToggled(0);
                }
            }
            this.colorRow.setVisibility(View.GONE);
            this.sizeRow.setVisibility(View.GONE);
            this.dismiss();
            contentLayout.removeAllViews();
        }
        /**
         * View.isShown is true only while panelLayout is attached and visible up its parent chain,
         * so this tells whether the popup holds the panel right now.
         */
        public boolean isPanelShown() {
            return this.panelLayout.isShown();
        }
        /**
         * True while the bottom bar is the popup's content; the color-button branch of onClick
         * toggles on this.
         */
        public boolean isColorPanelShown() {
            return this.bottomBar.isShown();
        }
        /**
         * Also copies the position into the menu's menuLeft and menuTop, keeping the two in step
         * after a tap or a layout pass.
         */
        public void setAnchor(int x, int y) {
            anchorX = x;
            anchorY = y;
            menuLeft = anchorX;
            menuTop = anchorY;
        }
        // Moves the shown popup along with the menu; the arguments are not used
        public void updatePosition(int x, int y) {
            if (anchorView == null){
                return;
            }
            // The view that drives placement is the tool row while the panel is shown, and the
            // bottom bar otherwise. The early return covers the case where no show call has set
            // anchorView.
            View view = this.toolRow;
            if (!this.isPanelShown()){
                view = this.bottomBar;
            }
            int anchorHeight = this.isPanelShown() ? this.toolRowHeight : this.bottomBarHeight;
            if (anchorHeight < view.getMeasuredHeight()) {
                anchorHeight = view.getMeasuredHeight();
            }
            // Turns the stored anchor into the popup's absolute position. In the right half it
            // lies left of the menu by the view's width plus 5dp; otherwise it lies past the width
            // of anchorView's parent. positionUpdater's following setAnchor call resets anchorX to
            // the menu's current left.
            anchorX = anchorX > this.popupScreenWidth / 2 ? anchorX - view.getMeasuredWidth() - dpToPx(5) : anchorX + ((View)anchorView.getParent()).getMeasuredWidth() + dpToPx(0);
            anchorY = anchorY + anchorView.getTop() + (anchorView.getHeight() - anchorHeight) / 2 - dpToPx(1);
            // With -1 for width and height, PopupWindow.update keeps the current size and changes
            // only the position.
            this.update(anchorX, anchorY, -1, -1);
        }



        @Override
        public void onDismiss() {
            LinearLayout panel = this.panelLayout;
            if (panel != null && panel.getChildCount() != 0) {
                LinearLayout toolRow = (LinearLayout) this.panelLayout.getChildAt(0);
                if (toolRow !=null && toolRow.getChildCount() !=0){
                    ImageView firstTool = toolRow.getChildAt(0).findViewById(DoodleLayoutRes.idToolIcon);
                    firstTool.setImageResource(toolIcons[0]);
                }
            }
        }
    }

    /**
     * Start at -1 until the first tap or layout. During a drag they hold the clamped bounds passed
     * to layout().
     */
    private int menuLeft = -1, menuTop = -1, menuRight, menuBottom;
    /**
     * screenWidth and screenHeight bound the drag and stay 0 if initScreenSize gets no window
     * manager. menuWidth and menuHeight come from the last onMeasure.
     */
    private int screenWidth, screenHeight, menuWidth, menuHeight;
    public DoodlePopup popup;
    private LayoutInflater inflater;
    private boolean dragged = false;
    private boolean compactMode = false;
    /**
     * Static, so all menus in the process share the current tool, color and width, which outlive
     * the popup and seed its selection frames. selectedWidth 0 means no width has been chosen.
     */
    public static int selectedToolIndex = 2;
    public static int selectedColor = Color.RED;
    public static int selectedWidth = 0;
    private float touchDownX, touchDownY;
    public DoodleButton sizeButton, colorButton, menuButton, homeButton, backButton;
    private ImageView sizeIcon, colorIcon, menuIcon, homeIcon, backIcon;
    private View rootView;
    /**
     * inflater must be set before the popup is built: DoodlePopup's row builders inflate through
     * it, and its strokeSizes initializer calls dpToPx on this view.
     */
    public DoodleMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        // Compact mode applies when the package name starts with either of two prefixes. It
        // shortens the button panel and hides every button except the size button.
        compactMode = context.getPackageName().startsWith("com.evmenex.airplay") || context.getPackageName().startsWith("com.evmenex.usbcastd");
        popup = new DoodlePopup(context);
        initViews(context);
        initScreenSize(context);
    }

    private void initViews(Context context) {
        rootView = inflater.inflate(DoodleLayoutRes.layoutDoodleMenu, null);
        LinearLayout buttonPanel = rootView.findViewById(DoodleLayoutRes.idButtonPanel);
        RelativeLayout.LayoutParams buttonPanelParams = new RelativeLayout.LayoutParams(dpToPx(34), dpToPx(179));
        if (compactMode){
            // Cuts the 179dp panel height to a fifth. Example: at density 2, 358px becomes 71px by
            // integer division, about one 34dp button.
            buttonPanelParams.height/=5;
        }
        buttonPanel.setLayoutParams(buttonPanelParams);
        sizeButton = rootView.findViewById(DoodleLayoutRes.idSizeButton);
        colorButton = rootView.findViewById(DoodleLayoutRes.idColorButton);
        menuButton = rootView.findViewById(DoodleLayoutRes.idMenuButton);
        homeButton = rootView.findViewById(DoodleLayoutRes.idHomeButton);
        backButton  = rootView.findViewById(DoodleLayoutRes.idBackButton);
        // The first button has no top margin; the other four share one params object with a 2dp
        // top margin.
        LinearLayout.LayoutParams firstButtonParams = new LinearLayout.LayoutParams(dpToPx(34), dpToPx(34));
        sizeButton.setLayoutParams(firstButtonParams);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dpToPx(34), dpToPx(34));
        buttonParams.topMargin = dpToPx(2);
        colorButton.setLayoutParams(buttonParams);
        menuButton.setLayoutParams(buttonParams);
        homeButton.setLayoutParams(buttonParams);
        backButton.setLayoutParams(buttonParams);
        sizeIcon = rootView.findViewById(DoodleLayoutRes.idSizeIcon);
        colorIcon = rootView.findViewById(DoodleLayoutRes.idColorIcon);
        homeIcon = rootView.findViewById(DoodleLayoutRes.idHomeIcon);
        backIcon  = rootView.findViewById(DoodleLayoutRes.idBackIcon);
        menuIcon  = rootView.findViewById(DoodleLayoutRes.idMenuIcon);
        RelativeLayout.LayoutParams iconsParams = new RelativeLayout.LayoutParams(dpToPx(30), dpToPx(30));
        iconsParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        sizeIcon.setLayoutParams(iconsParams);
        colorIcon.setLayoutParams(iconsParams);
        homeIcon.setLayoutParams(iconsParams);
        backIcon.setLayoutParams(iconsParams);
        menuIcon.setLayoutParams(iconsParams);
        // The root view and all five buttons feed the same onTouch, so a drag can start on any of
        // them and a short touch becomes a click on the touched view.
        this.rootView.setOnTouchListener(this);
        sizeButton.setOnTouchCallback(this);
        colorButton.setOnTouchCallback(this);
        menuButton.setOnTouchCallback(this);
        homeButton.setOnTouchCallback(this);
        backButton.setOnTouchCallback(this);
        if (compactMode){
            colorButton.setVisibility(GONE);
            menuButton.setVisibility(GONE);
            homeButton.setVisibility(GONE);
            backButton.setVisibility(GONE);
        }
        addView(rootView);
    }
    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. Example: 3dp at density 1.5 is
     * 4.5, plus 0.5 gives 5.
     */
    public int dpToPx(float dp) {
        Resources r = getContext().getResources();
        return (int) (dp * r.getDisplayMetrics().density + 0.5f);
    }
    /**
     * Reads the default display's size in pixels. The size bounds dragging and is handed to the
     * popup for choosing its side.
     */
    private void initScreenSize(Context context) {
        WindowManager wm =  (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null)return;
        DisplayMetrics dm = new DisplayMetrics();
        Display defaultDisplay = wm.getDefaultDisplay();
        defaultDisplay.getMetrics(dm);
        this.screenWidth = dm.widthPixels;
        this.screenHeight = dm.heightPixels;
        if (this.popup != null) {
            this.popup.setScreenSize(this.screenWidth, this.screenHeight);
        }
    }

    /**
     * Only the five button ids are handled, and any other view falls through every branch. The
     * color and size buttons toggle the two popup contents against each other, swapping each
     * button's icon between its own image and the opened image.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == DoodleLayoutRes.idColorButton) {
            // When the bar is not shown, an open panel is closed first through hideSubPanels,
            // which can notify the listener, before the bar replaces it.
            if (!this.popup.isColorPanelShown()) {
                popup.hideSubPanels();
                sizeIcon.setImageResource(DoodleLayoutRes.drawableSizeButton);
                colorIcon.setImageResource(DoodleLayoutRes.drawableOpened);
                popup.showBottomBar(this.rootView.findViewById(DoodleLayoutRes.idColorButton));
            } else {
                popup.dismissPopup();
                colorIcon.setImageResource(DoodleLayoutRes.drawableColorButton);
            }
        } else if (view.getId() == DoodleLayoutRes.idSizeButton) {
            if (!this.popup.isPanelShown()) {
                popup.dismissPopup();
                colorIcon.setImageResource(DoodleLayoutRes.drawableColorButton);
                sizeIcon.setImageResource(DoodleLayoutRes.drawableOpened);
                popup.showPanel(this.rootView.findViewById(DoodleLayoutRes.idSizeButton));
                // Once the panel opens, the listener gets the toggle and then the stored tool,
                // color and width. Its state then matches the selection frames even if it missed
                // earlier clicks.
                if (this.popup.listener!= null){
                    this.popup.listener.onToolbarToggled(1);
                    this.popup.listener.onToolChanged(selectedToolIndex);
                    this.popup.listener.onColorChanged(selectedColor);
                    this.popup.listener.onSizeChanged(selectedWidth);
                }
            } else {
                popup.hideSubPanels();
                sizeIcon.setImageResource(DoodleLayoutRes.drawableSizeButton);
            }
        } else if (view.getId() == DoodleLayoutRes.idMenuButton) {
            if (this.popup.listener!= null){
                this.popup.listener.onKeyPressed(KeyEvent.KEYCODE_MENU);
            }
        } else if (view.getId() == DoodleLayoutRes.idHomeButton) {
            if (this.popup.listener!= null){
                this.popup.listener.onKeyPressed(KeyEvent.KEYCODE_HOME);
            }
        } else if (view.getId() == DoodleLayoutRes.idBackButton) {
            if (this.popup.listener!= null){
                this.popup.listener.onKeyPressed(KeyEvent.KEYCODE_BACK);
            }
        }
    }

    public void setDoodleMenuListener(DoodleMenuListener listener){
        this.popup.setListener(listener);
    }

    /**
     * Posting defers the update, so the popup moves after this layout pass has set the menu's
     * final position.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (this.popup != null) {
            post(this.positionUpdater);
        }
    }
    /**
     * updatePosition runs first with the anchor stored by the previous tap or pass. setAnchor then
     * records the menu's current left and top for the next run.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            popup.updatePosition(menuLeft, menuTop);
            popup.setAnchor(getLeft(), getTop());
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.menuWidth = getMeasuredWidth();
        this.menuHeight = getMeasuredHeight();
    }

    /**
     * A move beyond 10 pixels on either axis from the down point turns the gesture into a drag. On
     * release the menu either keeps the dragged position or, after a short touch, updates the
     * anchor and passes the touched view to onClick.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent event) {
        super.onTouchEvent(event);
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.dragged = false;
                this.touchDownX = event.getX();
                this.touchDownY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float xDiff = event.getX() - this.touchDownX;
                float yDiff = event.getY() - this.touchDownY;
                // The offset from the down point is added to the menu's current left and top, then
                // clamped so the whole menu stays on screen. Example: screenWidth 1080, menuWidth
                // 68 and a computed left of 1030 give right 1098, clamped to 1080 with left 1012.
                if (Math.abs(xDiff) > 10 || Math.abs(yDiff) > 10) {
                    this.dragged = true;
                    this.menuLeft = (int) (xDiff + getLeft());
                    this.menuRight = this.menuLeft + this.menuWidth;
                    this.menuTop = (int) (yDiff + getTop());
                    this.menuBottom = this.menuTop + this.menuHeight;
                    if (this.menuLeft < 0) {
                        this.menuLeft = 0;
                        this.menuRight = this.menuLeft + this.menuWidth;
                    } else if (this.menuRight > this.screenWidth) {
                        this.menuRight = this.screenWidth;
                        this.menuLeft = this.menuRight - this.menuWidth;
                    }
                    if (this.menuTop < 0) {
                        this.menuTop = 0;
                        this.menuBottom = this.menuTop + this.menuHeight;
                    } else if (this.menuBottom > this.screenHeight) {
                        this.menuBottom = this.screenHeight;
                        this.menuTop = this.menuBottom - this.menuHeight;
                    }
                    layout(this.menuLeft, this.menuTop, this.menuRight, this.menuBottom);
                    return true;
                }
                // Moves within the threshold are consumed without moving the menu, so the gesture
                // can still end as a tap.
                return true;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                // A position set by layout() alone is lost at the parent's next layout pass, so
                // the final place is written as margins on new wrap-content params. The
                // LinearLayout check picks the params type that parent expects; any other parent
                // gets RelativeLayout params.
                if (this.dragged) {
                    MarginLayoutParams layoutParams;
                    if (this.getParent() instanceof LinearLayout) {
                        layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        layoutParams.leftMargin = this.getLeft();
                        layoutParams.topMargin = this.getTop();
                    } else {
                        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        layoutParams.leftMargin = this.getLeft();
                        layoutParams.topMargin = this.getTop();
                    }
                    setLayoutParams(layoutParams);
                } else {
                    if (this.popup != null) {
                        // A tap stores the menu's position as the popup anchor before onClick, so
                        // the popup opens on the correct side of the screen.
                        this.popup.setAnchor(getLeft(), getTop());
                    }
                    this.menuLeft = getLeft();
                    this.menuTop = getTop();
                    this.onClick(view);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;
        }
        return true;
    }
}
