/*
 * Manages the dialogs of the main screen: exit and logout prompts, channel menus and info,
 * connection errors, messages, web content and a progress spinner. Each instance holds at most one
 * dialog in currentDialog, and nearly every show method first calls dismissDialog so a new dialog
 * replaces the old one. The static dialogState is shared by all instances, and the constructor
 * replays it, so a new instance built for a recreated activity brings back a pending exit,
 * inactive-account or outdated-key dialog. Button and cancel handlers set the state back to 0 once
 * the user has answered.
 */
package ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.PlayAction;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.activities.RegisterActivity;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.IconViewWorker;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnFavoritesListModifyEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestProgramShowStickyEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLogoutEvent;

public class Dialogs {
	private final Activity activity;
	private final Application application;

	/**
	 * Static, so it outlives any single activity: 0 means nothing pending, 2 inactive account, 3
	 * key used on another device, 99 exit confirmation. Other values are treated like 0.
	 */
	private static int dialogState = 0;

	/**
	 * The dialog this instance owns; dismissDialog and isShowing read it.
	 */
	private AlertDialog currentDialog;

	public Dialogs(Activity activity) {
		this.activity = activity;
		this.application = activity.getApplication();
		// Replays the shared state, e.g. if state is 99 when the activity is recreated, the exit
		// prompt is shown again at once.
		updateDialogForState();
	}

	/**
	 * Maps the shared state to a dialog; it is called only from the constructor and from the
	 * methods that change the state.
	 */
	private void updateDialogForState() {
		switch (dialogState) {
			case 0: // clear state
				dismissDialog();
				break;
			case 99: // show exit dialog
				showExitConfirmDialog();
				break;
			case 2: // show account is inactive dialog
				showDialogAndLogOut(application.getString(R.string.accountInactive),
						application.getString(R.string.accountInactiveMessage));
				break;
			case 3: // show auth key is outdated dialog
				showDialogAndLogOut(application.getString(R.string.accountUseInOtherDevice),
						application.getString(R.string.accountUseInOtherDeviceMessage));
				break;
			default:
				dismissDialog();
				break;
		}
	}

	private void showChannelInfoDialog(final Activity activity, final int parentControl, final int channelId, final String url,
	                                   final String title, String description, String preview, String category) {
		// Replaces the context menu that opened this dialog.
		dismissDialog();
		final LinearLayout channelInfoLayout =
				(LinearLayout) LayoutInflater.from(activity).inflate(R.layout.layout_dialog_chanel_info, null);

		currentDialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.aboutChannelTitle)
				.setPositiveButton(R.string.beginWatchingTitle, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						new PlayAction(activity).checkParentControlAndPlayChannel(parentControl, channelId, url, title);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.setView(channelInfoLayout).create();

		// If show fails, the method returns before looking up views, since the dialog's content is
		// installed only when it is shown.
		try {
			currentDialog.show();
		} catch (Exception ex) {
			SentryLogger.debugCapture("dialog exception", "onShowErrorDialog", SentryLogger.INFO);
			return;
		}

		// The preview comes from the cache or is loaded again, with the banner drawable as the
		// default image.
		ImageView previewImageView = (ImageView) currentDialog.findViewById(R.id.previewImageView);
		new IconViewWorker(activity, false)
				.setDefaultImage(R.drawable.banner)
				.setIconFromCacheOrReload(previewImageView, preview);

		TextView programNameView = (TextView) currentDialog.findViewById(R.id.programName);
		TextView categoryNameView = (TextView) currentDialog.findViewById(R.id.categoryName);
		TextView programDescriptionView = (TextView) currentDialog.findViewById(R.id.programDescription);

		setTextOrHide(title, programNameView);
		setTextOrHide(category, categoryNameView);
		setTextOrHide(description, programDescriptionView);
	}

	/**
	 * Hides the view rather than leaving an empty gap; it never sets VISIBLE, which is enough here
	 * because each dialog inflates a fresh layout.
	 */
	private void setTextOrHide(String text, TextView view) {
		if (text == null || TextUtils.isEmpty(text)) {
			view.setVisibility(View.GONE);
		} else {
			view.setText(text);
		}
	}

	/**
	 * Adds the channel to favorites or removes it, returning whatever the helper returns; the
	 * caller passes that number on in OnFavoritesListModifyEvent.
	 */
	private int toggleFavoriteChannel(int channelId) {
		return DBHelper.getInstance(application).addOrRemoveChannelFromFavorites(channelId);
	}

	private void showExitConfirmDialog() {
		dismissDialog();
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The no button and cancelling both only clear the reference and the state, so the app
		// stays open and the exit prompt is not replayed.
		builder.setTitle(application.getString(R.string.exitApplicationAlertTitle))
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						currentDialog = null;
						dialogState = 0;
					}
				})
				.setNeutralButton(R.string.exitAppOk, new DialogInterface.OnClickListener() {
					// Exit posts a logout request built with false and sends the user to the home
					// screen, then closes this dialog itself.
					public void onClick(DialogInterface dialog, int whichButton) {
						BusProvider.postDefault(new RequestLogoutEvent(false));
						dialogState = 0;
						if (activity != null) {
							Intent intent = new Intent(Intent.ACTION_MAIN);
							intent.addCategory(Intent.CATEGORY_HOME);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							activity.startActivity(intent);
						}
						dismissDialog();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						currentDialog = null;
						dialogState = 0;
					}
				});
		// The logout button appears only when the isLogoutEnabled resource is true; it clears the
		// stored password before asking for logout.
		if (application.getResources().getBoolean(R.bool.isLogoutEnabled)) {
			builder.setPositiveButton(application.getString(R.string.logOut), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					AppUtils.clearPassword(application);
					dialogState = 0;
					currentDialog = null;

					BusProvider.postDefault(new RequestLogoutEvent());
				}
			});
		}
		currentDialog = builder.create();
		currentDialog.show();
	}

	/**
	 * Static and independent of any instance: it neither sets currentDialog nor touches
	 * dialogState, so dismissDialog cannot close it.
	 */
	public static void showCategoryEmptyDialog(final FragmentActivity activity,
	                                           DialogInterface.OnClickListener onClickListener,
	                                           DialogInterface.OnCancelListener onCancelListener) {
		final String tariffSelectUrl = AppVariables.getTariffSelectUrl();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setMessage(activity.getString(R.string.categoryIsEmpty))
				.setOnCancelListener(onCancelListener)
				.setPositiveButton(android.R.string.ok, onClickListener);
		// The tariff button is added only when a non-empty tariff URL is configured.
		if (tariffSelectUrl != null && !TextUtils.isEmpty(tariffSelectUrl)) {
			builder.setNegativeButton("Подключить пакеты", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(tariffSelectUrl));
					try {
						// The browser is started with the logout request code; if no app can
						// handle the URL, a short toast explains that no browser could be opened.
						activity.startActivityForResult(intent, AppVariables.ACTIVITY_REQUEST_CODE_LOGOUT);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(activity, activity.getString(R.string.unableToOpenBrowser),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		builder.show();
	}

	/**
	 * Only clears the shared state so that a later instance shows nothing; a dialog already on
	 * screen stays until dismissDialog is called.
	 */
	public void closeAllDialogs() {
		dialogState = 0;
	}

	/**
	 * The reference is cleared only when dismiss returns normally; if dismiss throws, the
	 * exception is ignored and the reference is kept.
	 */
	public void dismissDialog() {
		if (currentDialog != null) {
			try {
				currentDialog.dismiss();
				currentDialog = null;
			} catch (Exception ignore) {
			}
		}
	}

	public void displayImpulsTvFirstRunAlert() {
		dismissDialog();
		final TextView textView = new TextView(activity);
		final SpannableString textViewBody = new SpannableString("Если Вы впервые открыли приложение Impuls TV, то " +
				"зарегистрировавшись в приложении всего за 1 шаг Вы можете создать аккаунт и получить 2 недели " +
				"бесплатного просмотра!");
		// Linkify turns any web address in the text into a link, and the movement method makes
		// those links clickable.
		Linkify.addLinks(textViewBody, Linkify.WEB_URLS);
		textView.setText(textViewBody);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		// Padding is given in raw pixels, while the text size is in scaled pixels.
		textView.setPadding(10, 10, 10, 10);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F);
		currentDialog = new AlertDialog.Builder(activity)
				.setTitle("Приветствуем Вас в сервисе интерактивного телевидения Impuls TV!")
				.setPositiveButton("Регистрация", new DialogInterface.OnClickListener() {
					// Opens the registration screen; the dialog closes through the button's
					// default behavior.
					public void onClick(DialogInterface dialog, int whichButton) {
						if (activity != null) {
							Intent intent = new Intent(activity, RegisterActivity.class);
							activity.startActivity(intent);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.setView(textView)
				.create();
		currentDialog.show();
	}

	public boolean isShowing() {
		return currentDialog != null && currentDialog.isShowing();
	}

	public void showAccountInactiveDialog() {
		// The guard stops a second request from rebuilding a dialog already shown for state 2,
		// from this or any other instance.
		if (dialogState != 2) {
			dialogState = 2;
			updateDialogForState();
		}
	}

	public void showAuthKeyOutdatedDialog() {
		if (dialogState != 3) {
			dialogState = 3;
			updateDialogForState();
		}
	}

	/**
	 * Builds a four-item menu for a channel from its database row.
	 */
	public void showChannelContextMenu(final int channelId) {
		dismissDialog();

		final DBHelper dbHelper = DBHelper.getInstance(this.application);
		Cursor channelRowCursor = dbHelper.getChannelRowCursorByChannelId(channelId);
		// All needed columns are read into finals and the cursor is closed before the dialog is
		// built, so the click handlers never use the cursor.
		channelRowCursor.moveToFirst();

		final String channelName = channelRowCursor.getString(channelRowCursor.getColumnIndex("channelName"));
		final String url = channelRowCursor.getString(channelRowCursor.getColumnIndex("url"));
		final String programPreviewUrl = channelRowCursor.getString(channelRowCursor.getColumnIndex("program_preview_url"));
		final String description = channelRowCursor.getString(channelRowCursor.getColumnIndex("programDescription"));
		final String title = channelRowCursor.getString(channelRowCursor.getColumnIndex("programName"));
		final int parentControl = channelRowCursor.getInt(channelRowCursor.getColumnIndex("parentControl"));

		// Falls back to the channel icon when there is no program preview, and to the channel name
		// when the program name is empty, e.g. an empty programName with channel "News" gives the
		// title "News".
		final String preview = (TextUtils.isEmpty(programPreviewUrl)) ? channelRowCursor.getString(channelRowCursor.getColumnIndex("icon")) : programPreviewUrl;
		final String programName = (TextUtils.isEmpty(title)) ? channelName : title;
		final String programCategory = channelRowCursor.getString(channelRowCursor.getColumnIndex("program_category"));
		channelRowCursor.close();

		String addRemoveFavoriteTitle = application.getString(R.string.addToFavorites);
		// The favorite label is chosen when the menu opens, so it reflects the database at that
		// moment.
		if (dbHelper.isChannelInFavorites(channelId)) {
			addRemoveFavoriteTitle = application.getString(R.string.removeFromFavorites);
		}

		final String aboutChannel = application.getString(R.string.aboutChannelTitle);
		final String watchChannel = application.getString(R.string.beginWatchingTitle);
		final String aboutProgram = application.getString(R.string.tvProgramTitle);

		// The order of this array fixes the which indices 0 to 3 in the click handler below;
		// reordering items means reordering the switch.
		final String[] items = {aboutChannel, watchChannel, aboutProgram, addRemoveFavoriteTitle};
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(channelName)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								showChannelInfoDialog(activity, parentControl, channelId, url, programName, description, preview, programCategory);
								break;
							case 1:
								final PlayAction playAction = new PlayAction(activity);
								playAction.checkParentControlAndPlayChannel(parentControl, channelId, url, programName);
								break;
							case 2:
								// Posted as sticky so that a subscriber that registers after the
								// post still gets the request.
								BusProvider.postStickyDefault(new RequestProgramShowStickyEvent(channelId));
								break;
							case 3:
								// Toggling writes to the database, then the returned count goes to
								// listeners of the favorites change.
								final int favoritesCountAfterUpdate = toggleFavoriteChannel(channelId);
								BusProvider.postDefault(new OnFavoritesListModifyEvent(favoritesCountAfterUpdate));
								break;
							default:
								break;
						}
					}
				});
		currentDialog = builder.create();
		currentDialog.show();
	}

	public void showConnectionErrorDialog(final DialogInterface.OnClickListener repeatClickListener) {
		showConnectionErrorDialog(repeatClickListener,
				application.getString(R.string.repeatRequestAnswer));
	}

	public void showConnectionErrorDialog(DialogInterface.OnClickListener repeatClickListener, String message) {
		dismissDialog();
		// The old dialog is dismissed even when the activity is finishing, but no new one is shown
		// then.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		currentDialog = dialog.setTitle(application.getString(R.string.serverNotReturnJsonAlert))
				.setMessage(message)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancel gives up on the connection and asks for logout.
						BusProvider.postDefault(new RequestLogoutEvent());
					}
				})
				.setNeutralButton(application.getString(R.string.wifiSettingsString), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
						// The settings screen is started from the application context, which needs
						// FLAG_ACTIVITY_NEW_TASK because it is not an activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							application.startActivity(intent);
						} catch (Exception e) {
							// A missing Wi-Fi settings screen is reported at fatal level and the
							// user gets a long toast.
							SentryLogger.captureException(e, SentryLogger.ErrorLevel.FATAL);
							Toast.makeText(activity, R.string.notFoundSystemActivityForWifiSettings, Toast.LENGTH_LONG).show();
						}
					}
				})
				.setPositiveButton(application.getString(R.string.repeatConnection), repeatClickListener)
				.show();
	}

	/**
	 * Both confirming and cancelling log the user out, so leaving this dialog always ends the
	 * session, and the dialog is not shown again after the next login.
	 */
	public void showDialogAndLogOut(String title, String message) {
		dismissDialog();

		currentDialog = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialogState = 0;
						BusProvider.postDefault(new RequestLogoutEvent());
						currentDialog = null;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						dialogState = 0;
						BusProvider.postDefault(new RequestLogoutEvent());
						currentDialog = null;
					}
				}).create();

		// A failed show is only logged; currentDialog keeps the dialog that was never displayed.
		try {
			currentDialog.show();
		} catch (Exception ex) {
			SentryLogger.debugCapture("dialog exception", "onShowErrorDialog", SentryLogger.INFO);
		}
	}

	/**
	 * Unlike the account dialogs there is no guard, so each call rebuilds the exit prompt.
	 */
	public void showExitDialog() {
		dialogState = 99;
		updateDialogForState();
	}

	public void showMessageDialog(String message, DialogInterface.OnClickListener onClickOkListener) {
		showMessageDialog(null, message, onClickOkListener);
	}

	public void showMessageDialog(String title, String message, DialogInterface.OnClickListener onClickOkListener) {
		dismissDialog();
		final TextView textView = new TextView(activity);
		textView.setPadding(10, 10, 10, 10);
		// The message is read as HTML, so tags format it and links in it are clickable.
		textView.setText(Html.fromHtml(message));
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity)
				.setView(textView)
				.setPositiveButton(application.getString(android.R.string.ok), onClickOkListener);

		// A null title leaves the dialog without a title bar.
		if (title != null) {
			alertDialog.setTitle(title);
		}
		currentDialog = alertDialog.show();
	}

	public void showWaitDialog(@StringRes int messageId) {
		dismissDialog();
		ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(application.getString(messageId));
		progressDialog.setIndeterminate(true);
		// Back cannot close the spinner; it stays until dismissDialog or another show method
		// replaces it.
		progressDialog.setCancelable(false);
		currentDialog = progressDialog;
		try {
			currentDialog.show();
		} catch (Exception ex) {
			SentryLogger.debugCapture("dialog exception", "onShowWaitDialog", SentryLogger.INFO);
		}
	}

	public void showWebViewDialog(String message, DialogInterface.OnClickListener clickOkListener) {
		showWebViewDialog(message, null, clickOkListener);
	}

	public void showWebViewDialog(String message, @Nullable String title, DialogInterface.OnClickListener onClickOkListener) {
		dismissDialog();

		WebView webView = new WebView(activity);

		// The message is placed as it is inside a page with light text on a dark background and
		// highlighted links.
		String html = "<HTML><head><style  type=\"text/css\">body {"
				+ "   color: #ffffff;"
				+ "   background-color: #111111;"
				+ "}"
				+ "a:link {    "
				+ " background-color: yellow;"
				+ "}"
				+ "</style></head><body>"
				+ message
				+ "</body></HTML>";

		webView.loadData(html, "text/html;  charset=UTF-8", null);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null) {
					if (url.startsWith("www.")) {
						url = "http://" + url;
					}
					if (url.startsWith("http://") || url.startsWith("https://")) {
						view.getContext().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} else {
						Toast.makeText(activity, R.string.malformedLinkError, Toast.LENGTH_SHORT).show();
					}
					return true;
				}
				// A null URL is left to the WebView.
				return false;
			}
		});

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity)
				.setView(webView)
				.setPositiveButton(application.getString(android.R.string.ok), onClickOkListener);

		if (title != null) {
			alertDialog.setTitle(title);
		}
		// show both creates and displays the dialog, so currentDialog refers to the visible one.
		currentDialog = alertDialog.show();
	}
}
