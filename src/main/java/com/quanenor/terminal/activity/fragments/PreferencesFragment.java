/*
 * Builds the settings screen from the preferences XML and refreshes it from the default
 * SharedPreferences on every resume. Each resume reconfigures the voice-notification and Google
 * Play services entries from the current speech engine and Play services state. It then copies
 * stored text and checkbox values into their preferences and drops the SumUp category when that
 * payment option is not shown. It disables the connection and credential entries whenever the taxi
 * status is non-zero, and rewrites summaries across the whole tree. While resumed, the fragment
 * listens for preference changes and updates the summary of the changed key, showing secrets as
 * asterisks.
 */
package com.quanenor.terminal.activity.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.ConfigurationScannerActivity;
import com.quanenor.terminal.activity.dialogs.AskAboutTtsDialog;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.util.TerminalSettings;

import app.media.SpeechEngine;
import app.session.TaxiState;

public class PreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Assigned in onResume; the load helpers skip their work while it is null.
	 */
	private SharedPreferences sharedPreferences;
	/**
	 * Set in onActivityCreated; click listeners use it to start activities and dialogs.
	 */
	private FragmentActivity activity;

    /**
     * Copies the stored string for the key into the preference's text; a key missing from the
     * tree, such as one in a removed category, is skipped.
     */
    private void loadEditTextPreference(String key, String defaultValue) {
        EditTextPreference p = (EditTextPreference) findPreference(key);
        if (null != p && null != sharedPreferences) {
            p.setText(sharedPreferences.getString(key, defaultValue));
        }
    }

    private void setPreferenceEnabled(String key, boolean enabled) {
        Preference p = findPreference(key);
        if (null != p) {
            p.setEnabled(enabled);
        }
    }

    /**
     * Enables the Google location provider checkbox only when Play services reports SUCCESS.
     * Otherwise the checkbox is disabled and the update entry becomes clickable, showing Google's
     * error dialog for the returned status code. Nothing happens unless both entries exist.
     */
    private void configureGooglePlayServices() {

        final CheckBoxPreference prefIsEnabled = (CheckBoxPreference) findPreference("pref_key_gps_google_provider");
        final Preference prefGotoPlayStore = findPreference("pref_key_gps_google_play_services_update");
        if ((null != prefIsEnabled) && (null != prefGotoPlayStore)) {
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            final int isGooglePlayServicesAvailable = googleApiAvailability.isGooglePlayServicesAvailable(MyApplication.getAppContext());
            String log = "isGooglePlayServicesAvailable: " + isGooglePlayServicesAvailable;
            if (isGooglePlayServicesAvailable == ConnectionResult.SUCCESS) {

                prefIsEnabled.setEnabled(true);
                prefGotoPlayStore.setEnabled(false);

            } else {

                prefIsEnabled.setEnabled(false);
                prefGotoPlayStore.setEnabled(true);
                prefGotoPlayStore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override //This gets called when it is clicked.
                    public boolean onPreferenceClick(Preference preference) {

                        // Reuses the status captured at resume, with 9000 passed as the dialog's
                        // request code; getErrorDialog can return null for a status the user
                        // cannot resolve, hence the check.
                        Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, isGooglePlayServicesAvailable, 9000);
                        if (null != errorDialog) {
                            errorDialog.show();
                        }

                        return true;
                    }
                });
            }
        }
    }
	
	/**
	 * Gives a new summary only to edit-text preferences with one of the listed keys; any other
	 * preference, or null from an unknown key, is left alone. An empty value restores the default
	 * summary string, otherwise the value itself is shown. For the licence, PIN, SumUp affiliate
	 * key and SumUp password, every character is replaced by an asterisk.
	 */
	private void updatePreferenceSummary(Preference pref) {
	    if (pref instanceof EditTextPreference) {
			String test = pref.getKey();
			EditTextPreference editTextPref = (EditTextPreference) pref;
			String log = "updatePrefSummary " + test + " value: " + editTextPref.getText();
			if (pref.getKey().equals("pref_key_ws_address")) {
				if (editTextPref.getText().equals("")) {
					pref.setSummary(R.string.pref_summary_ws_address);
				} else {
					pref.setSummary(editTextPref.getText());
				}
			}
			if (pref.getKey().equals("pref_key_server_ip")) {
				if (editTextPref.getText().equals("")) {
					pref.setSummary(R.string.pref_summary_server_ip);
				} else {
					pref.setSummary(editTextPref.getText());
				}
			}
			if (pref.getKey().equals("pref_key_server_ip_backup")) {
				if (editTextPref.getText().equals("")) {
					pref.setSummary(R.string.pref_summary_server_ip_backup);
				} else {
					pref.setSummary(editTextPref.getText());
				}
			}
			if (pref.getKey().equals("pref_key_port_number")) {
				if (editTextPref.getText().equals("")) {
					pref.setSummary(R.string.pref_summary_port_number);
				} else {
					pref.setSummary(editTextPref.getText());
				}
			}
			if (pref.getKey().equals("pref_key_licence")) {
				if (editTextPref.getText().equals("")) {
					pref.setSummary(R.string.pref_summary_licence);
				} else {
					// The regex "." matches each character except line terminators, so a
					// 6-character licence becomes "******" and only its length shows.
					pref.setSummary(editTextPref.getText().replaceAll(".","*"));
				}
			}
			if (pref.getKey().equals("pref_key_pin")) {
				if (editTextPref.getText().equals("")) {
					pref.setSummary(R.string.pref_summary_pin);
				} else {
					pref.setSummary(editTextPref.getText().replaceAll(".","*"));
				}
			}
			if (pref.getKey().equals("pref_key_sumup_app_affiliate_key")) {
				if (editTextPref.getText().equals("")) {
					pref.setSummary(R.string.pref_summary_sumup_affiliate_key);
				} else {
					pref.setSummary(editTextPref.getText().replaceAll(".","*"));
				}
			}
			if (pref.getKey().equals("pref_key_sumup_login")) {
				if (editTextPref.getText().equals("")) {
					pref.setSummary(R.string.pref_summary_sumup_login);
				} else {
					pref.setSummary(editTextPref.getText());
				}
			}
			if (pref.getKey().equals("pref_key_sumup_password")) {
				if (editTextPref.getText().equals("")) {
					pref.setSummary(R.string.pref_summary_sumup_password);
				} else {
					pref.setSummary(editTextPref.getText().replaceAll(".","*"));
				}
			}
		}
	}
	
	/**
	 * Removes the SumUp category from the screen root when the setting hides it; the category is
	 * looked up by key, so once it is removed, later calls find nothing and do nothing.
	 */
	private void hideSumupCategory() {
        if (!TerminalSettings.isSumUpPaymentShown()) {

            PreferenceGroup grp = getPreferenceScreen();
            final PreferenceCategory category = (PreferenceCategory) findPreference("pref_key_sumup");
            if (null != category && null != grp) {
                grp.removePreference(category);
            }
        }
    }

    /**
     * Chooses which voice entries stay in the voice settings category. If the speech engine can
     * speak, the not-available entry is removed and the language entry opens the TTS data
     * installer. Otherwise the voice notifications toggle and the language entry are removed, and
     * the not-available entry explains and offers the missing install. Does nothing if the
     * category is absent.
     */
    private void configureVoiceNotifications() {

		final PreferenceCategory grp = (PreferenceCategory) findPreference("pref_key_voice_settings");
		Preference prefVoiceNotifications = findPreference("pref_key_voice_notifications");
		Preference prefVoiceNotificationsNotAvailable = findPreference("pref_key_voice_notifications_not_available");
		Preference prefVoiceNotificationsLanguageNotAvailable = findPreference("pref_key_voice_notifications_lang_not_available");

		if (null == grp) {
			return;
		}

		if (SpeechEngine.getInstance().isSpeakable()) {

			if (null != prefVoiceNotificationsNotAvailable) {
				grp.removePreference(prefVoiceNotificationsNotAvailable);
			}

			if (null != prefVoiceNotificationsLanguageNotAvailable) {
				prefVoiceNotificationsLanguageNotAvailable.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override //This gets called when it is clicked.
					public boolean onPreferenceClick(Preference preference) {
						if (null != activity) {
							Intent intent = new Intent();
							intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
							activity.startActivity(intent);
						}
						// Returning false leaves the click unconsumed, so the preference's own
						// click handling still runs.
						return false;
					}
				});
			}

		} else {

			if (null != prefVoiceNotifications) {
				grp.removePreference(prefVoiceNotifications);
			}

			if (null != prefVoiceNotificationsLanguageNotAvailable) {
				grp.removePreference(prefVoiceNotificationsLanguageNotAvailable);
			}

			if (null != prefVoiceNotificationsNotAvailable) {

				// isReady picks the summary: the engine-installation text when not ready, the
				// language-installation text when ready but not speakable.
				if (!SpeechEngine.getInstance().isReady()) {
					prefVoiceNotificationsNotAvailable.setSummary(R.string.preference_fragment_tts_engine_installation_required);
				} else {
					prefVoiceNotificationsNotAvailable.setSummary(R.string.preference_fragment_tts_language_installation_required);
				}

				prefVoiceNotificationsNotAvailable.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override //This gets called when it is clicked.
					public boolean onPreferenceClick(Preference preference) {
						// Builds the dialog from the speech engine's ready and checked flags at
						// click time, not at resume.
						AskAboutTtsDialog dlg = new AskAboutTtsDialog(activity,
								SpeechEngine.getInstance().isReady(),
								SpeechEngine.getInstance().isChecked(),
								true);
						dlg.setPositiveListener(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Checks readiness again when the button is pressed, choosing
								// between the TTS data installer and the Play Store page for
								// Google's speech engine.
								if (SpeechEngine.getInstance().isReady()) { // Installer le package de voix
									Intent intent = new Intent();
									intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
									activity.startActivity(intent);
								} else {  // Installer le moteur
									Intent intent = new Intent(Intent.ACTION_VIEW)
											.setData(Uri.parse("market://details?id=com.google.android.tts"));
									startActivity(intent);
								}
							}
						});
						dlg.setNegativeListener(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Declining only clears the engine's needs-init flag; nothing is
								// installed or opened.
								SpeechEngine.getInstance().setNeedsInit(false);
							}
						});
						dlg.show();
						return false;
					}
				});
			}

		}
	}
	
	/**
	 * Walks the tree depth first: groups recurse into each child and leaves go to
	 * updatePreferenceSummary, so a screen holding a category of edit-text entries updates every
	 * entry.
	 */
	private void updateSummariesRecursively(Preference pref) {
		
		if (pref instanceof PreferenceGroup) {
			PreferenceGroup grp = (PreferenceGroup) pref;
			for (int i = 0; i < grp.getPreferenceCount(); i++) {
				Preference p = grp.getPreference(i);
				updateSummariesRecursively(p);
			}
		} else {
			updatePreferenceSummary(pref);
		}
	}

    /**
     * Works like loadEditTextPreference but for a checkbox's boolean value; every caller passes
     * true as the default.
     */
    private void loadCheckBoxPreference(String key, boolean defaultValue) {
        CheckBoxPreference p = (CheckBoxPreference) findPreference(key);
        if (null != p && null != sharedPreferences) {
            p.setChecked(sharedPreferences.getBoolean(key, defaultValue));
        }
    }

    /* Lifecycle */

    @Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		final String log = "onCreatePreferences: " + rootKey;
		
		// Inflates the XML hierarchy, or the subtree under rootKey, that every later
		// findPreference call searches.
		setPreferencesFromResource(R.xml.preferences, rootKey); 
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		activity = getActivity();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Mirrors the registration in onResume, so summary updates happen only while the fragment
		// is resumed.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Depends on activity from onActivityCreated, which runs before the first onResume.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// Both configure steps re-read the speech engine and Play services state on every resume.
		configureVoiceNotifications();
		configureGooglePlayServices();
		
		loadEditTextPreference("pref_key_ws_address", "");
        loadEditTextPreference("pref_key_server_ip", "");
        loadEditTextPreference("pref_key_server_ip_backup", "");
        loadEditTextPreference("pref_key_port_number", "");
        loadEditTextPreference("pref_key_licence", "");
        loadEditTextPreference("pref_key_pin", "");
        loadEditTextPreference("pref_key_sumup_app_affiliate_key", "");
        loadEditTextPreference("pref_key_sumup_login", "");
        loadEditTextPreference("pref_key_sumup_password", "");

        // Runs after the SumUp values are loaded; on later resumes the removed keys are no longer
        // found and their loads are skipped.
        hideSumupCategory();

        loadCheckBoxPreference("pref_key_sounds_new_order_sound", true);
        loadCheckBoxPreference("pref_key_sounds_new_order_vibrations", true);
        loadCheckBoxPreference("pref_key_sounds_new_order_on_stock_sound", true);
        loadCheckBoxPreference("pref_key_sounds_new_order_on_stock_vibrations", true);
        loadCheckBoxPreference("pref_key_sounds_new_message_sound", true);
        loadCheckBoxPreference("pref_key_sounds_new_message_vibrations", true);
        loadCheckBoxPreference("pref_key_sounds_new_notification_sound", true);
        loadCheckBoxPreference("pref_key_sounds_new_notification_vibrations", true);
        loadCheckBoxPreference("pref_key_sounds_no_data_connection_sound", true);
        loadCheckBoxPreference("pref_key_sounds_no_data_connection_vibrations", true);
        loadCheckBoxPreference("pref_key_sounds_no_gps_signal_sound", true);
        loadCheckBoxPreference("pref_key_sounds_no_gps_signal_vibrations", true);

        loadCheckBoxPreference("pref_key_sounds_dispatcher_contact_sound", true);
        loadCheckBoxPreference("pref_key_sounds_dispatcher_contact_vibrations", true);

        loadCheckBoxPreference("pref_key_sounds_queue_position_change_sound", true);
        loadCheckBoxPreference("pref_key_sounds_queue_position_change_vibrations", true);

        loadCheckBoxPreference("pref_key_sounds_first_in_queue_sound", true);
        loadCheckBoxPreference("pref_key_sounds_first_in_queue_vibrations", true);

        loadCheckBoxPreference("pref_key_sounds_order_data_modified_sound", true);
        loadCheckBoxPreference("pref_key_sounds_order_data_modified_vibrations", true);

		loadCheckBoxPreference("pref_key_gps_google_provider", true);

		loadCheckBoxPreference("pref_key_voice_notifications_new_order", true);
		loadCheckBoxPreference("pref_key_voice_notifications_new_order_reservation", true);
		loadCheckBoxPreference("pref_key_voice_notifications_new_order_on_stock", true);

        // Any non-zero status disables the server, licence, PIN and QR-code entries; they stay
        // visible with their summaries but cannot be opened.
        if (0 != TaxiState.instance.getTaxiStatus()) { // Verrouiller les principaux réglages
        	setPreferenceEnabled("pref_key_ws_address", false);
        	setPreferenceEnabled("pref_key_server_ip", false);
        	setPreferenceEnabled("pref_key_server_ip_backup", false);
        	setPreferenceEnabled("pref_key_port_number", false);
        	setPreferenceEnabled("pref_key_licence", false);
        	setPreferenceEnabled("pref_key_pin", false);
        	setPreferenceEnabled("pref_key_load_qr_code", false);
        }

		// Runs last, after every value is loaded, so the summaries reflect the stored values and
		// their masking.
		updateSummariesRecursively(getPreferenceScreen());
	}  

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// findPreference returns null for keys not in the tree, which updatePreferenceSummary
		// ignores.
		updatePreferenceSummary(findPreference(key));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.c));
		
		Preference prefScanQRCode = findPreference("pref_key_load_qr_code");
		if (null != prefScanQRCode) {
			prefScanQRCode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override //This gets called when it is clicked.
				public boolean onPreferenceClick(Preference preference) {
					// CLEAR_TOP removes activities above an existing scanner instance; because the
					// activity starts the scanner, the result for request code 1 goes to the host
					// activity, not to this fragment.
					Intent intent = new Intent(activity, ConfigurationScannerActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivityForResult(intent, 1);
					return false;
				}
			});
		}
		
		EditTextPreference editTextPrefLicence = (EditTextPreference) findPreference("pref_key_licence");
		if (null != editTextPrefLicence) {
			editTextPrefLicence.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    // The password variation hides the typed licence while editing, matching the
                    // masked summary.
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            });
		}

		EditTextPreference editTextPrefPin = (EditTextPreference) findPreference("pref_key_pin");
		if (null != editTextPrefPin) {
			editTextPrefPin.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            });
		}
	}
}
