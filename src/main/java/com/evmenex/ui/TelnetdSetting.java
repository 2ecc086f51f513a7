/*
 * Shows the telnetd settings screen as a list of fixed rows and turns taps on those rows into
 * changes to the shared DefaultSettings, toasts, dialogs and calls into TelnetdService. onCreate
 * loads or creates the settings object held by TelnetdService, works out which storage access is
 * still missing, builds the list and starts the service. onResume registers the activity with the
 * service and runs the privacy and overlay-permission prompts, and onPause tears every dialog down
 * again. Row positions are hard-coded in both listeners, so they must follow the order in which
 * SettingsAdapter adds its sections. The back key opens an exit dialog instead of leaving, and
 * exitApp sets TelnetdService.stoppedFlag so later launches finish at once.
 */
package com.evmenex.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.settings.store.DefaultSettings;
import com.evmenex.droidsender.delegate.DoodleLayoutRes;
import com.evmenex.droidsender.delegate.MessageDialog;
import com.evmenex.droidsender.delegate.MessageDialog.MessageDialogBuilder;
import com.evmenex.telnetd.R;
import com.evmenex.telnetd.TelnetdService;

import java.util.ArrayList;

public class TelnetdSetting extends Activity {
  /**
   * Last row the selection listener settled on. It is static, so it survives the restart in
   * refreshViews(true), and it starts at -1 so the first move counts as downward.
   */
  static int                lastSelectedIndex   = -1;
  /**
   * Pixel text size of the most recently added row title. Each addItem call overwrites it, so it
   * ends up holding the size from the last row built.
   */
  public static int         itemTextSize        = 0;

  private ListView          listView;
  public DefaultSettings    config              = null;
  /**
   * The Needed flags are set once in onCreate from the current grants. The Requested flags limit
   * each kind of storage request to one attempt per activity instance.
   */
  private boolean           storagePermRequested = false;
  private boolean           storagePermNeeded   = false;
  private boolean           manageStorageRequested = false;
  private boolean           manageStorageNeeded = false;
  private MessageDialog     storageDialog       = null;
  /**
   * True once the overlay settings screen has been launched, or when the saved grantedVersion
   * already reaches currentVersion. It stops showPermissionPrompt from asking again.
   */
  private boolean           overlayRequested    = false;
  public MessageDialog      permissionDialog    = null;
  public MessageDialog      privacyDialog       = null;
  public MessageDialog      exitDialog          = null;
  public HelpDialog         helpDialog          = null;
  public AboutDialog        aboutDialog         = null;
  public PortDialog         portDialog          = null;
  public PasswdDialog       passwdDialog        = null;
  /**
   * Text views of the password and port rows, captured while the adapter builds them, so
   * refreshViews can update them without rebuilding the list. They stay null until the adapter
   * exists.
   */
  private TextView          passwdText          = null;
  private TextView          portText            = null;

  /**
   * Adapter that inflates every row once, in its constructor, and returns the same View for a
   * position every time, ignoring convertView.
   */
  public class SettingsAdapter extends BaseAdapter {
    ArrayList<View> items = new ArrayList<View>();
    /**
     * Field initializers run before the constructor body, so the inflater is ready when the add
     * methods run.
     */
    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    /**
     * Section order here fixes the positions used by both listeners: telnetd 0 to 3, adb 4 to 6,
     * advanced from 7, then help and about. Reordering these calls means renumbering those tests.
     */
    public SettingsAdapter() {
      addTelnetdItems();
      addAdbItems();
      addAdvancedItems();
      addHelpItems();
      addAboutItems();

      // Called with false so the port, password and screen flag reflect the loaded settings.
      // portText and passwdText are set by now because addTelnetdItems ran first.
      refreshViews(false);
    }

    /**
     * Inflates a standard row with icon, title and prompt text and appends it, so rows take
     * positions in call order. It returns the row so callers can set its itemCheck image.
     */
    private View addItem(int imgId, int titleId, int txtId) {
      View item = inflater.inflate(R.layout.telnetd_set_item, null);
      ImageView img = item.findViewById(R.id.itemImage);
      img.setImageResource(imgId);
      TextView title = item.findViewById(R.id.itemTitle);
      title.setText(titleId);
      TextView text = item.findViewById(R.id.itemText);
      text.setText(txtId);
      items.add(item);

      itemTextSize = (int) title.getTextSize();

      return item;
    }

    private void addAboutItems() {
      addTitleItem(R.string.set_about_title);

      // Picks the prompt text by TelnetdService.pgb: 1 selects set_about_prompt3, and any other
      // value selects set_about_prompt.
      addItem(R.drawable.about, R.string.set_about_content,
          TelnetdService.pgb == 1 ? R.string.set_about_prompt3 : R.string.set_about_prompt);
      
			// The privacy row exists only when layoutMode is above 0. It is the last row added, so
			// its click branch tests the highest position.
			if(DoodleLayoutRes.layoutMode > 0) {
        addItem(R.drawable.privacy, R.string.set_privacy_prompt, R.string.set_privacy_prompt);
      }
    }

    /**
     * Section header rows use their own layout and take a position like any other row. Both
     * listeners skip them by position.
     */
    private void addTitleItem(int titleId) {
      View item = inflater.inflate(R.layout.telnetd_set_item_title, null);

      TextView title = item.findViewById(R.id.itemTextTitle);

      item.setFocusable(true);
      title.setText(titleId);
      items.add(item);
    }

    private void addAdbItems() {
      addTitleItem(R.string.set_adbd_title);

      // Check images mirror the stored flags: btncheck for 0, btnchecked for any other value.
      View item = addItem(R.drawable.adbd, R.string.set_adbd_content, R.string.set_adbd_prompt);
      ImageView btn = item.findViewById(R.id.itemCheck);
      if (DefaultSettings.adbdEnabled == 0)
        btn.setImageResource(R.drawable.btncheck);
      else
        btn.setImageResource(R.drawable.btnchecked);

      item = addItem(R.drawable.su, R.string.set_adbdsu_content, R.string.set_adbdsu_prompt);
      btn = item.findViewById(R.id.itemCheck);
      if (DefaultSettings.adbdSuEnabled == 0)
        btn.setImageResource(R.drawable.btncheck);
      else
        btn.setImageResource(R.drawable.btnchecked);
    }

    private void addAdvancedItems() {
      addTitleItem(R.string.set_advanced_title);

      // Auto start and popup are int flags compared with 0. screenOn is a boolean, so its test is
      // negated instead.
      View item = addItem(R.drawable.autoboot, R.string.set_auto_start_content,
          R.string.set_auto_start_prompt);
      ImageView btn = item.findViewById(R.id.itemCheck);
      if (DefaultSettings.autoStart == 0)
        btn.setImageResource(R.drawable.btncheck);
      else
        btn.setImageResource(R.drawable.btnchecked);
      
      item = addItem(R.drawable.popup, R.string.set_advanced_popup_content,
        R.string.set_advanced_popup_prompt);
      btn = item.findViewById(R.id.itemCheck);
      if (DefaultSettings.popupEnabled == 0)
        btn.setImageResource(R.drawable.btncheck);
      else
        btn.setImageResource(R.drawable.btnchecked);

      item = addItem(R.drawable.screenon, R.string.set_advanced_screen_content,
          R.string.set_advanced_screen_prompt);
      btn = item.findViewById(R.id.itemCheck);
      if (!DefaultSettings.screenOn)
        btn.setImageResource(R.drawable.btncheck);
      else
        btn.setImageResource(R.drawable.btnchecked);
        
      // When present, the storage row sits at position 11 and pushes help and about one step down.
      // Its prompt shows whether all-files access or only the write permission is missing.
      if(hasStorageRow()) {
		    item = addItem(R.drawable.sdcard, R.string.set_advanced_storage_content,
		      manageStorageNeeded ? R.string.set_advanced_storage_prompt1 : R.string.set_advanced_storage_prompt2);
		    btn = item.findViewById(R.id.itemCheck);
		    // btnexpand marks rows that open something rather than toggle.
		    btn.setImageResource(R.drawable.btnexpand);
      }
    }

    private void addHelpItems() {
      addTitleItem(R.string.set_help_title);

      addItem(R.drawable.help, R.string.set_help_content, R.string.set_help_prompt);
    }

    private void addTelnetdItems() {
      addTitleItem(R.string.set_telnetd_title);

      View item = addItem(R.drawable.telnetd, R.string.set_telnetd_content,
          R.string.set_telnetd_prompt);
      ImageView btn = item.findViewById(R.id.itemCheck);
      if (DefaultSettings.telnetdEnabled == 0)
        btn.setImageResource(R.drawable.btncheck);
      else
        btn.setImageResource(R.drawable.btnchecked);

      // The port and password rows keep their itemText views in fields so refreshViews can show
      // the current port and a masked password.
      item = addItem(R.drawable.port, R.string.set_port_content, R.string.set_port_prompt);
      btn = item.findViewById(R.id.itemCheck);
      btn.setImageResource(R.drawable.btnexpand);
      portText = item.findViewById(R.id.itemText);

      item = addItem(R.drawable.passwd, R.string.set_passwd_content, R.string.set_passwd_prompt);
      btn = item.findViewById(R.id.itemCheck);
      btn.setImageResource(R.drawable.btnexpand);
      passwdText = item.findViewById(R.id.itemText);
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public View getItem(int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Uses the row view's id as the item id, or 0 when an entry is null.
      return getItem(position) == null ? 0 : getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Returns the prebuilt row whatever convertView holds, so each position keeps one View for
      // the life of the adapter.
      return items.get(position);
    }
  }

  /**
   * The position tests below must match the adapter's row order. They depend on whether the
   * storage row exists, which hasStorageRow decides.
   */
  private void setItemClickListener() {
    // Each toggle branch flips the stored flag through config, swaps the check image on the tapped
    // row and shows a toast. Which branches then call TelnetdService.queueParams differs from row
    // to row.
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Looked up from the tapped row, so the image changes on the row that was clicked.
        ImageView btn = view.findViewById(R.id.itemCheck);
        // Title rows only stay enabled and unfocusable
        if (position == 0 || position == 4 || position == 7 || (!hasStorageRow() && position == 11) || (hasStorageRow() && position == 12) || (!hasStorageRow() && position == 13) || 
            (hasStorageRow() && position == 14)) {
          view.setEnabled(true);
          view.setFocusable(false);
        } else if (position == 1) {
          String toastEnabled  = getString(R.string.set_telnetd_toast_open);
          String toastDisabled = getString(R.string.set_telnetd_toast_close);
          if (DefaultSettings.telnetdEnabled == 0) {
            btn.setImageResource(R.drawable.btnchecked);
            config.setTelnetdEnabled(1);
            TelnetdService.showToast(toastEnabled);
          } else {
            btn.setImageResource(R.drawable.btncheck);
            config.setTelnetdEnabled(0);
            TelnetdService.showToast(toastDisabled);
          }
          
          // After a telnetd toggle, a nonzero DoodleLayoutRes.getPendingState result leads to
          // queueParams(1, 1). Zero closes the activity through exitApp.
          if(DoodleLayoutRes.getPendingState(TelnetdSetting.this) != 0)
            TelnetdService.queueParams(1, 1);
          else
            exitApp();
        } else if (position == 2) {
          // The port and password dialogs open only while telnetd is enabled; taps are ignored
          // otherwise.
          if (DefaultSettings.telnetdEnabled == 0) {
            return;
          }
          
          // The new dialog is kept in portDialog so onPause can dismiss it.
          portDialog = new PortDialog(TelnetdSetting.this, 0, 0,
              R.layout.telnetd_port, R.style.WaxDialog);
          portDialog.show();
        } else if (position == 3) {
          if (DefaultSettings.telnetdEnabled == 0) {
            return;
          }
          
          passwdDialog = new PasswdDialog(TelnetdSetting.this, 0, 0,
              R.layout.telnetd_passwd, R.style.WaxDialog);
          passwdDialog.show();
        } else if (position == 5) {
          String toastEnabled  = getString(R.string.set_adbd_toast_open);
          String toastDisabled = getString(R.string.set_adbd_toast_close);
          if (DefaultSettings.adbdEnabled == 0) {
            btn.setImageResource(R.drawable.btnchecked);
            config.setAdbdEnabled(1);
            TelnetdService.showToast(toastEnabled);
          } else {
            btn.setImageResource(R.drawable.btncheck);
            config.setAdbdEnabled(0);
            TelnetdService.showToast(toastDisabled);
          }

          // Both adb toggles end with queueParams(1, 1), so the service hears of the change in
          // either direction.
          TelnetdService.queueParams(1, 1);
        } else if (position == 6) {
          String toastEnabled  = getString(R.string.set_adbdsu_toast_open);
          String toastFail = getString(R.string.set_adbdsu_toast_open_fail);
          String toastDisabled = getString(R.string.set_adbdsu_toast_close);
          if (DefaultSettings.adbdSuEnabled == 0) {
            // Turning the su option on requires TelnetdService.isRooted. On failure the toast
            // shows, and the early return leaves the flag, the image and the service untouched.
            // Turning it off has no such check.
            if (!TelnetdService.isRooted()) {
              TelnetdService.showToast(toastFail);
              return;
            }

            btn.setImageResource(R.drawable.btnchecked);
            config.setAdbdSuEnabled(1);
            TelnetdService.showToast(toastEnabled);
          } else {
            btn.setImageResource(R.drawable.btncheck);
            config.setAdbdSuEnabled(0);
            TelnetdService.showToast(toastDisabled);
          }

          TelnetdService.queueParams(1, 1);
        } else if (position == 8) {
          String toastEnabled  = getString(R.string.set_auto_start_toast_open);
          String toastDisabled = getString(R.string.set_auto_start_toast_close);
          // The auto start and popup toggles only change the stored flag and show a toast. They
          // make no queueParams call.
          if (DefaultSettings.autoStart == 0) {
            btn.setImageResource(R.drawable.btnchecked);
            config.setAutoStart(1);
            TelnetdService.showToast(toastEnabled);
          } else {
            btn.setImageResource(R.drawable.btncheck);
            config.setAutoStart(0);
            TelnetdService.showToast(toastDisabled);
          }
        } else if (position == 9) {
          String toastEnabled  = getString(R.string.set_popup_open);
          String toastDisabled = getString(R.string.set_popup_close);
          if (DefaultSettings.popupEnabled == 0) {
            btn.setImageResource(R.drawable.btnchecked);
            config.setPopupEnabled(1);
            TelnetdService.showToast(toastEnabled);
          } else {
            btn.setImageResource(R.drawable.btncheck);
            config.setPopupEnabled(0);
            TelnetdService.showToast(toastDisabled);
          }
        } else if (position == 10) {
          // The screen toggle shows no toast. refreshViews(false) right after it applies or clears
          // FLAG_KEEP_SCREEN_ON at once.
          if (!DefaultSettings.screenOn) {
            btn.setImageResource(R.drawable.btnchecked);
            config.setScreenOn(true);
          } else {
            btn.setImageResource(R.drawable.btncheck);
            config.setScreenOn(false);
          }
          refreshViews(false);
        } else if (hasStorageRow() && position == 11) {
          // showStorageDialog returns false and shows nothing when every needed kind of storage
          // access has already been asked for.
          showStorageDialog();
        } else if (hasStorageRow() && position == 13 || !hasStorageRow() && position == 12) {
          // Help sits at 12, or at 13 when the storage row shifts it.
          helpDialog = new HelpDialog(TelnetdSetting.this, 0, 0,
              R.layout.telnetd_help, R.style.WaxDialog);
          helpDialog.show();
        } else if (hasStorageRow() && position == 15 || !hasStorageRow() && position == 14) {
					// Copies startedFlag into readyFlag before calling canStart. A true result
					// from canStart skips the about dialog.
					TelnetdService.readyFlag = TelnetdService.startedFlag;
					if(TelnetdService.canStart(TelnetdSetting.this, 1, TelnetdService.modeFlag))
						return;
					
          aboutDialog = new AboutDialog(TelnetdSetting.this, 0, 0,
            R.layout.telnetd_about, R.style.WaxDialog);
          aboutDialog.show();
        } else if (hasStorageRow() && position == 16 || !hasStorageRow() && position == 15) {
          // Mode 1 shows the privacy text from the menu, whether or not it was accepted before.
          showPrivacyDialog(1);
        }
      }
    });
  }
  
  /**
   * Shows the overlay permission request only on API 23+ with target 23+, while the permission is
   * missing, not yet asked for and no such dialog is open. Otherwise it goes straight to
   * startTelnetdServer. Example: on API 22 the first test fails and the server path runs at once.
   */
  private void showPermissionPrompt() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M && !DoodleLayoutRes.isPermissionGranted(getApplicationContext())
		    && !overlayRequested && permissionDialog == null) {
		    MessageDialogBuilder builder = new MessageDialogBuilder(this, R.style.WaxDialog, R.style.About_dialog, 0.80f,
          R.layout.dialog_alert, R.id.adg_root_view, R.id.adg_title_text, R.id.adg_message, R.id.adg_messageP, R.id.adg_confirm_btn, R.id.adg_cancel_btn, R.id.adg_left_padding, R.id.adg_right_padding);

        builder.setTitle(getString(R.string.set_alert_title));
        builder.setMessage(getString(R.string.alertdlg_reqgrant));

        // Confirm and the back or escape key both close the dialog and open the overlay settings
        // screen. The answer comes back through onActivityResult with request code 1.
        builder.setPositiveButton(getString(R.string.alertdlg_confirm), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // permissionDialog is cleared first so that a later showPermissionPrompt call may
            // build a new one.
            if (permissionDialog != null) {
              permissionDialog.cancel();
              permissionDialog.dismiss();
              permissionDialog = null;
            }
            
            requestOverlayPermission();
          }
        });
        
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
          public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
              if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (permissionDialog != null) {
                  permissionDialog.cancel();
                  permissionDialog.dismiss();
                  permissionDialog = null;
                }
                
                requestOverlayPermission();
              }
              // Returning false lets the dialog's own key handling run after this listener.
              return false;
          }
          });
        // The result is stored so the null test in the condition above blocks a second prompt
        // while this one is open.
        permissionDialog = builder.create(true);
		} else {
		  startTelnetdServer();
		}
  }

	/**
	 * Launches the per-package overlay settings screen at most once per activity instance, with
	 * request code 1. If that screen cannot be started, grantedVersion is raised to
	 * currentVersion, so after save the next onCreate sets overlayRequested to true. Example:
	 * grantedVersion 3 and currentVersion 4 become 4 and 4.
	 */
	private void requestOverlayPermission() {
    if(!overlayRequested) {
      try {
      	String pkgName = getPackageName();
      	Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + pkgName));
        startActivityForResult(intent, 1);
      } catch( Exception e ) {
      	DefaultSettings.grantedVersion = DefaultSettings.currentVersion;
      }

      config.save();
      overlayRequested = true;
    }
  }
  
  /**
   * Leaves the start decision to TelnetdService.canStart, passing this activity, 1 and the
   * service's current modeFlag. It runs once the permission prompt is skipped or answered.
   */
  private void startTelnetdServer() {
		if(TelnetdService.canStart(TelnetdSetting.this, 1, TelnetdService.modeFlag))
      return;
	}

  /**
   * Starts the service only when TelnetdService.runningFlag is 0. The action intent is pinned to
   * this package with setPackage, as implicit service intents require on newer platforms. With API
   * and target 26 or higher it uses startForegroundService, and any exception from the start is
   * swallowed so onCreate carries on.
   */
  private void startServiceCompat() {
    if(TelnetdService.runningFlag == 0) {
      Intent i = new Intent();
      i.setAction("com.evmenex.telnetd.TelnetdService");
    
      i.setPackage(getPackageName());
      try {
      	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O)
          startForegroundService(i);
      	else
          startService(i);
      } catch(Exception e) {
      }
    }
  }
  
  /**
   * Drops any earlier exit dialog before building a new one, so repeated back presses leave only
   * one open.
   */
  private void showExitDialog() {
    if (exitDialog != null) {
      exitDialog.cancel();
      exitDialog.dismiss();
      exitDialog = null;
    }

    MessageDialogBuilder builder = new MessageDialogBuilder(this, R.style.WaxDialog, R.style.About_dialog, 0.80f,
        R.layout.dialog_alert, R.id.adg_root_view, R.id.adg_title_text, R.id.adg_message, R.id.adg_messageP, R.id.adg_confirm_btn, R.id.adg_cancel_btn, R.id.adg_left_padding, R.id.adg_right_padding);

    builder.setTitle(getString(R.string.set_alert_title));
    builder.setMessage(getString(R.string.dialog_stop_and_exit_msg));

    builder.setPositiveButton(getString(R.string.alertdlg_confirm), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // Confirm closes through exitApp. Cancel instead sends the user to the home screen without
        // calling exitApp.
        exitApp();
        
        if (exitDialog != null) {
          exitDialog.cancel();
          exitDialog.dismiss();
          exitDialog = null;
        }
      }
    });

    builder.setNegativeButton(getString(R.string.alertdlg_cancel2), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        Intent backHome = new Intent(Intent.ACTION_MAIN);
        backHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        backHome.addCategory(Intent.CATEGORY_HOME);
        startActivity(backHome);
        
        if (exitDialog != null) {
          exitDialog.cancel();
          exitDialog.dismiss();
          exitDialog = null;
        }
      }
    });

    exitDialog = builder.create(true);
  }
  
  /**
   * The adapter must exist before the listeners are set, and it reads manageStorageNeeded, so
   * onCreate computes the storage flags before calling this.
   */
  private void initList() {
    listView = findViewById(R.id.telnetdSettingList);
    listView.setAdapter(new SettingsAdapter());
    listView.setCacheColorHint(Color.TRANSPARENT);

    setSelectionListener();
    setItemClickListener();
  }

  /**
   * Moves keyboard or remote selection past header rows so that it lands only on rows that act.
   */
  private void setSelectionListener() {
    listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the first header, so it is mapped to row 1 before the header test.
        if (position == 0) {
          position = 1;
        }
      
        // Step over title rows in the direction of movement
        if (position == 4 || position == 7 || (!hasStorageRow() && position == 11) || (hasStorageRow() && position == 12) || (!hasStorageRow() && position == 13) || (hasStorageRow() && position == 14)) {
          // Steps one further in the direction of travel, judged against the last settled row.
          // Example: going down from 3 to the header at 4 gives 5, and going up from 5 to 4 gives
          // 3.
          if (lastSelectedIndex < position)
            position++;
          else
            position--;
        }
        
        // Row 1 is placed 100 pixels below the list's top edge so the header above it stays in
        // view.
        if (position == 1)
          listView.setSelectionFromTop(1, 100);
        else
          listView.setSelection(position);
        
        // Stored after the adjustment, so the next move is compared with the row actually
        // selected.
        lastSelectedIndex = position;
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }
  
  // Always false: the storage entry is left out of the list
  private boolean hasStorageRow() {
    return  false;
  }

  /**
   * Asks for one kind of storage access, each at most once per activity instance. All-files access
   * opens the system settings screen with request code 5. Otherwise the write permission is
   * checked again: if it is already granted the app exits, and if it is missing read and write are
   * requested together with code 4.
   */
  public void requestStoragePermissions() {
  	if (manageStorageNeeded && !manageStorageRequested) {
      manageStorageRequested = true;
      try {
      	startActivityForResult(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), 5);
      } catch( Exception e ) {
      }
  	} else if ((storagePermNeeded && !storagePermRequested)) {
  		storagePermRequested = true;

      // On API 23+ with target 26+ the package manager is asked directly; otherwise ContextCompat
      // checks the same permission.
      int permissionStorage  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O ? 
                          getPackageManager().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", getPackageName()) : 
                          ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	    if (storagePermNeeded && permissionStorage == PackageManager.PERMISSION_GRANTED) {
	      exitApp();
	    } else {
	      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O)
          requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
            4);
        else
          ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
            4);
      }
	  }
  }
  
  /**
   * Mode 0 is the automatic prompt from onResume and shows only when layoutMode is 2 and privacy
   * is not yet accepted. Mode 1 comes from the privacy row and shows whenever no privacy dialog is
   * open.
   */
  public void showPrivacyDialog(final int mode) {
  	if(mode == 1 || DoodleLayoutRes.layoutMode == 2 && config.getPrivacyAccepted() == 0) {
  	  if(privacyDialog != null)
  	    return;
  	
      MessageDialogBuilder builder = new MessageDialogBuilder(this, R.style.WaxDialog, R.style.About_dialog, 0.80f,
        R.layout.dialog_alert, R.id.adg_root_view, R.id.adg_title_text, R.id.adg_message, R.id.adg_messageP, R.id.adg_confirm_btn, R.id.adg_cancel_btn, R.id.adg_left_padding, R.id.adg_right_padding);

      builder.setTitle(getString(R.string.set_privacy_prompt));
      builder.setMessage(getString(R.string.set_privacy_content));

      // The positive button reads agree for mode 0 and confirm for mode 1.
      builder.setPositiveButton(getString(mode == 0 ? R.string.alertdlg_agree : R.string.alertdlg_confirm), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          if (privacyDialog != null) {
            privacyDialog.cancel();
            privacyDialog.dismiss();
            privacyDialog = null;
          }
          
          // This test runs before setPrivacyAccepted(1), so on a first acceptance in mode 0 the
          // permission prompt follows. Swapping the two lines would skip that prompt.
          if(DoodleLayoutRes.layoutMode == 2 && config.getPrivacyAccepted() == 0 && mode == 0)
            showPermissionPrompt();
          config.setPrivacyAccepted(1);
        }
      });
      
      builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) && event.getAction() == KeyEvent.ACTION_DOWN) {
              // With layoutMode 2 the back key is passed on without dismissing or accepting, so
              // the first prompt must be answered with a button.
              if(DoodleLayoutRes.layoutMode == 2)
                return false;
                
              if (privacyDialog != null) {
                privacyDialog.cancel();
                privacyDialog.dismiss();
                privacyDialog = null;
              }
              
              if(config.getPrivacyAccepted() == 0 && mode == 0)
                showPermissionPrompt();
              config.setPrivacyAccepted(1);
            }
            return false;
        }
        });
        
      // A reject button appears only on the first-run prompt in layoutMode 2, and rejecting exits
      // the app.
      if(mode == 0 && DoodleLayoutRes.layoutMode == 2) {
        builder.setNegativeButton(getString(R.string.alertdlg_reject), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            if (privacyDialog != null) {
              privacyDialog.cancel();
              privacyDialog.dismiss();
              privacyDialog = null;
            }
            exitApp();
          }
        });
      }

      privacyDialog = builder.create(true);
  	}
  }
  
	/**
	 * With restart true the activity is finished and started again. Otherwise only the port text,
	 * password text and screen flag are refreshed in place.
	 */
	public void refreshViews(boolean restart) {
	  // The restart path finishes this instance before starting a fresh one, so onCreate rebuilds
	  // every row from the current settings.
	  if(restart) {
	    finish();
      startActivity(new Intent(this, TelnetdSetting.class));
	  } else {
  		if (portText != null) {
  			portText.setText(Integer.toString(DefaultSettings.port));
  		}
  
  		if (passwdText != null) {
        // A set password shows as eight fixed asterisks whatever its length. An empty or null
        // password shows nothing.
        passwdText.setText(DefaultSettings.password != null && DefaultSettings.password.length() > 0 ? "********" : "");
  		}

  		if (DefaultSettings.screenOn) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
  	}
	}
	
	/**
	 * Marks the service as stopped before closing, so onCreate in any later instance finishes at
	 * once. onBackPressed and finish are wrapped so that a failure while closing is ignored.
	 */
	public void exitApp() {
		if(!TelnetdService.stoppedFlag)
		  TelnetdService.stoppedFlag = true;
		
		try {
      onBackPressed();
      finish();
		} catch (Exception e) {
		}
	}

  /**
   * Builds the storage prompt only while some needed kind of access has not been asked for, and
   * returns whether it did. The message names all-files access when that is what is missing.
   * Confirm and back both lead to requestStoragePermissions.
   */
  public boolean showStorageDialog() {
    if ((storagePermNeeded && !storagePermRequested) || (manageStorageNeeded && !manageStorageRequested)) {
      MessageDialogBuilder builder = new MessageDialogBuilder(this, R.style.WaxDialog, R.style.About_dialog, 0.80f,
          R.layout.dialog_alert, R.id.adg_root_view, R.id.adg_title_text, R.id.adg_message, R.id.adg_messageP, R.id.adg_confirm_btn, R.id.adg_cancel_btn, R.id.adg_left_padding, R.id.adg_right_padding);

      builder.setTitle(getString(R.string.set_alert_title));
      builder.setMessage(getString(manageStorageNeeded ? R.string.dialog_reqstorage2 : R.string.dialog_reqstorage));

      builder.setPositiveButton(getString(R.string.alertdlg_confirm), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          if (storageDialog != null) {
            storageDialog.cancel();
            storageDialog.dismiss();
            storageDialog = null;
          }

          requestStoragePermissions();
        }
      });
      
      builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) && event.getAction() == KeyEvent.ACTION_DOWN) {
              if (storageDialog != null) {
                storageDialog.cancel();
                storageDialog.dismiss();
                storageDialog = null;
              }
              
              requestStoragePermissions();
            }
            return false;
        }
        });

      storageDialog = builder.create(true);
      
      return true;
    } else {
      return false;
    }
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 5) {
      if (resultCode == Activity.RESULT_OK || Environment.isExternalStorageManager()) {
        Log.i("_ADJNI_", "MANSTOR confirmed");
        exitApp();
      } else {
        Log.i("_ADJNI_", "MANSTOR cancelled");
      }
    } else if( requestCode == 1 ) {
      if(!DoodleLayoutRes.isPermissionGranted(this)) {
        Toast.makeText(this, getString(R.string.alertdlg_reqgrant), Toast.LENGTH_SHORT).show();
      }

      startTelnetdServer();
    } else if( requestCode == 2 ) {
      TelnetdService.readyFlag = TelnetdService.startedFlag;
      TelnetdService.canStart(TelnetdSetting.this, 1, TelnetdService.modeFlag);
    }
  }
  
  @SuppressLint("ParserError")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Log.i("_ADJNI_", "TelnetdSetting onCreate called");

    // Leave at once when a stop has already been requested
    if(TelnetdService.stoppedFlag) {
      finish();
      return;
    }

    setContentView(R.layout.telnetd_set);

    // TelnetdService.settings is shared. It is created here only when no earlier instance made it,
    // and config points at that same object.
    if(TelnetdService.settings == null)
      TelnetdService.settings = new DefaultSettings(this);
    
    config = TelnetdService.settings;
    // A saved grantedVersion at or above currentVersion means the overlay screen was handled
    // before, so it is not shown again.
    overlayRequested = DefaultSettings.grantedVersion >= DefaultSettings.currentVersion;

    if(DefaultSettings.screenOn)
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    
    // API 30+ with target 33+ uses all-files access, and other combinations fall back to the write
    // permission check. Only one of the two Needed flags can become true.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
      manageStorageNeeded = !Environment.isExternalStorageManager();
    } else {
	    int permissionStorage  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O ? 
                        getPackageManager().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", getPackageName()) : 
                        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	    storagePermNeeded  = permissionStorage != PackageManager.PERMISSION_GRANTED;
    }

    setTitle(R.string.telnetd_setting_title);
    
    initList();
    // The service start comes last, after the list is built.
    startServiceCompat();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
      showExitDialog();
    } else {
      return super.onKeyDown(keyCode, event);
    }
    
    return true;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // The release of back or escape is consumed as well, so the base Activity does not act on it
    // as a back press.
    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
      
    } else {
      return super.onKeyUp(keyCode, event);
    }
    
    return true;
  }
  
  @Override
  protected void onPause() {
    Log.i("_ADJNI_", "TelnetdSetting onPause called");
    
    if (privacyDialog != null) {
      privacyDialog.cancel();
      privacyDialog.dismiss();
      privacyDialog = null;
    }

    if (permissionDialog != null) {
      permissionDialog.cancel();
      permissionDialog.dismiss();
      permissionDialog = null;
    }
    
    if (helpDialog != null) {
      helpDialog.cancel();
      helpDialog.dismiss();
      helpDialog = null;
    }

    if (portDialog != null) {
      portDialog.cancel();
      portDialog.dismiss();
      portDialog = null;
    }

    if (passwdDialog != null) {
      passwdDialog.cancel();
      passwdDialog.dismiss();
      passwdDialog = null;
    }   

    if (aboutDialog != null) {
      aboutDialog.cancel();
      aboutDialog.dismiss();
      aboutDialog = null;
    }

    if (exitDialog != null) {
      exitDialog.cancel();
      exitDialog.dismiss();
      exitDialog = null;
    }

    if (storageDialog != null) {
      storageDialog.cancel();
      storageDialog.dismiss();
      storageDialog = null;
    }

    TelnetdService.dismissDialogs(1);
    TelnetdService.settingsActivity = null;   

    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
      // Only the first result is checked, which is the read permission in the array built by
      // requestStoragePermissions. A grant exits the app.
      if (requestCode == 4 && grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
        exitApp();
      }
      super.onRequestPermissionsResult(requestCode, permissions, grantResult);
  }
  
  @Override
  protected void onResume() {
    Log.i("_ADJNI_", "TelnetdSetting onResume called");
    
    super.onResume();
    
    TelnetdService.settingsActivity = this;
    
    if(DoodleLayoutRes.layoutMode == 2 && config.getPrivacyAccepted() == 0) {
      showPrivacyDialog(0);
    } else {
      showPermissionPrompt();
    }
    
    refreshViews(false);
  }
}
