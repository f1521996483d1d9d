/*
 * Builds a settings screen in code as a TableLayout of rows inside a ScrollView, which sits in a
 * padded FrameLayout, and writes each control's changes straight to the Preferences singleton,
 * with GuiHandler or AppManager calls for the visible effects. The constructor stores its
 * arguments and calls createSettingsView, which picks rows by isInnerApp: inner-app rows for
 * display, location, filters, sync, credentials, logging and updates, or app-manager rows for
 * device, identifier and advanced info. Callers then use show in dialog mode or embed
 * getSettingsView. The _app* TextView fields are kept so the update*GUI methods can refresh them
 * after a sync or an app update.
 */
package net.brileria.passmobile.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.GPS.ManagerGPS;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.R;
import net.brileria.passmobile.activity.ListAppActivity;
import net.brileria.passmobile.activity.MainActivity;
import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.net.MFileHandler;
import net.brileria.passmobile.net.MSxChannel;
import net.brileria.passmobile.net.MSxInstallation;

/**
 * One instance builds its view tree once, in the constructor. Every view is made with the stored
 * context, so that context must stay valid for as long as the returned container is on screen.
 */
public class SettingsView {
    /**
     * Tag for the Log.e calls in the alias save and in the expiry date parsing.
     */
    private String LOG_TAG = "SETTINGS_VIEW";
    private ViewGroup parentView;
    private Dialog dialog;
    private TableLayout tableLayout;
    /**
     * Boxed flag that is unboxed in the constructor and in show, so passing null throws a
     * NullPointerException during construction.
     */
    private Boolean showSettingsInDialog;
    /**
     * Chooses between the two row sets in createSettingsView. It also gates the padding added to
     * the info rows and the refresh done in updatePassAppInfoGUI.
     */
    private boolean isInnerApp;
    private Context context;

    /**
     * Created only when showSettingsInDialog is true. It stays null otherwise, which is why show
     * checks it.
     */
    private DialogView dialogView;

    private ScrollView scrollView;
    /**
     * Outermost view returned by getSettingsView and handed to the dialog in show. It holds
     * scrollView, which holds tableLayout.
     */
    private FrameLayout tableLayoutContainer;

    /**
     * These seven fields keep the value views of the info and sync rows. Later callbacks rewrite
     * them without rebuilding the table. The code, expiry and license views exist only in
     * inner-app mode.
     */
    private TextView _appNameTextView;
    private TextView _appVersionTextView;
    private TextView _appCodeTextView;
    private TextView _appDataScadenzaTextView;
    private TextView _appLivelloLicenzaTextView;
    private TextView _appLastSyncDateTextView;
    private TextView _appLastSyncResultTextView;

    /**
     * Margins in dp, turned into pixels for the current context at the start of
     * createSettingsView. Only the vertical values reach setMargins in the shown code.
     */
    private static int HORIZONTAL_MARGIN_SECTION_DP = 25;
    private static int VERTICAL_MARGIN_SECTION_DP = 16;

    private static int HORIZONTAL_MARGIN_ITEM_DP = 25;
    private static int VERTICAL_MARGIN_ITEM_DP = 8;

    /**
     * Padding in dp: 16 on the left and right, 0 on the top and bottom. It is used for the outer
     * container and for the info blocks outside inner-app mode.
     */
    private static int SETTINGS_PADDING_LEFT = 16;
    private static int SETTINGS_PADDING_TOP = 0;
    private static int SETTINGS_PADDING_RIGHT = 16;
    private static int SETTINGS_PADDING_BOTTOM = 0;

    /**
     * Text styles from the platform: labels use the medium appearance and values the small one, so
     * each row reads as a title over a smaller value.
     */
    private static int LABEL_TEXT_APPEARANCE = android.R.style.TextAppearance_Medium;
    private static int VALUE_TEXT_APPEARANCE = android.R.style.TextAppearance_Small;

    /**
     * The constructor sets the fields first and builds the views last, because createSettingsView
     * reads context and isInnerApp. The throws clause lets a failure from DialogView or the build
     * step reach the caller.
     */
    public SettingsView(Boolean showSettingsInDialog, Context context, boolean isInnerApp) throws Exception
    {
        this.parentView = parentView;
        this.dialog = dialog;
        this.showSettingsInDialog = showSettingsInDialog;
        this.context = context;
        this.isInnerApp = isInnerApp;

        // In dialog mode the DialogView is titled with the settings string resource and parented
        // to the activity GuiHandler reports as current. The table itself is attached only later,
        // in show.
        if (showSettingsInDialog) {
            dialogView = new DialogView(GuiHandler.getInstance().getCurrentActivity(), context.getResources().getString(R.string.leftMenu_footerList_settings), null, true, true);
            // When the inner app's settings close, the in-memory inner preference map, which the
            // label and list-type handlers changed, is saved by saveInnerPreference.
            if (isInnerApp) {
                dialogView.setOnDismissRunnable(new Runnable() {
                    @Override
                    public void run() {
                        Preferences.getInstance().saveInnerPreference();
                    }
                });
            }
        } else
            parentView = new LinearLayout(context);

        // Must stay after the field assignments above, since every view it builds uses context and
        // every branch depends on isInnerApp.
        createSettingsView();
    }

    /**
     * Fills tableLayout row by row and wraps it in scrollView and tableLayoutContainer. Row order
     * on screen is the order of the addView calls. The inner-app block comes first, then the
     * shared info rows, then the mode-specific extras, then the password section and the hidden
     * app-list row.
     */
    public void createSettingsView()
    {
        // Creation of rootview
        tableLayout = new TableLayout(context);

        // Read once and captured by final local for all switch rows. On a small screen, each
        // switch loses its own text and gets a separate label above it.
        final boolean isScreenSizeSmall = GlobalUtils.isScreenSizeSmall();
        int HORIZONTAL_MARGIN_SECTION_PX = GlobalUtils.dp2px(context, HORIZONTAL_MARGIN_SECTION_DP);
        int VERTICAL_MARGIN_SECTION_PX = GlobalUtils.dp2px(context, VERTICAL_MARGIN_SECTION_DP);

        int HORIZONTAL_MARGIN_ITEM_PX = GlobalUtils.dp2px(context, HORIZONTAL_MARGIN_ITEM_DP);
        int VERTICAL_MARGIN_ITEM_PX = GlobalUtils.dp2px(context, VERTICAL_MARGIN_ITEM_DP);


        // column layout property
        TableRow.LayoutParams layoutParamsSection = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        // Section headers start at column 0 and span all three columns, so their text can run
        // across the full table width. The same params object is shared by every section header.
        layoutParamsSection.column = 0;
        layoutParamsSection.span = 3;
        layoutParamsSection.setMargins(0, VERTICAL_MARGIN_SECTION_PX,0,VERTICAL_MARGIN_SECTION_PX);

        // column layout property
        TableRow.LayoutParams layoutParamsInfo = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        // Setting rows put their label/value block in column 1, the middle column. This one
        // LayoutParams instance is shared by almost every row below, so changing a field on it
        // affects all of them.
        layoutParamsInfo.column = 1;
        layoutParamsInfo.span = 1;
        layoutParamsInfo.setMargins(0, VERTICAL_MARGIN_ITEM_PX,0,VERTICAL_MARGIN_ITEM_PX);

        // column layout property
        TableRow.LayoutParams layoutParamsButton = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        // The column 2 params are used only by the app-list button at the bottom.
        layoutParamsButton.column = 2;
        layoutParamsButton.span = 1;

        // column layout property
        TableRow.LayoutParams layoutParamsSectionDivider = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        layoutParamsSectionDivider.column = 1;
        layoutParamsSectionDivider.span = 2;

        // Everything up to the closing brace of this block appears only for the inner app. It
        // covers display options, location, filter saving, sync, credentials, logging, developer
        // mode and updates.
        if (isInnerApp) {
            //Display settings section
            TableRow sectionDisplayRow = new TableRow(context);
            TextView sectionDisplayTextView = new TextView(context);
            sectionDisplayTextView.setText(R.string.settings_section_display);
            sectionDisplayTextView.setTextColor(context.getResources().getColor(R.color.colorMexalGreen2));
            sectionDisplayTextView.setLayoutParams(layoutParamsSection);
            sectionDisplayRow.addView(sectionDisplayTextView);
            tableLayout.addView(sectionDisplayRow);


            //Sezione - Posizione etichette form modifica
            TableRow labelPositionRow = new TableRow(context);

            // The icon is INVISIBLE, not GONE, so it still takes room. TableLayout sizes a column
            // by its widest cell, so the icons in columns 0 and 2 give every row a side margin
            // around the middle column.
            ImageView leftImage = new ImageView(context);
            leftImage.setImageResource(R.drawable.ic_home_black_24px);
            leftImage.setVisibility(View.INVISIBLE);
            // column layout property
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            layoutParams.column = 0;
            layoutParams.span = 1;
            leftImage.setLayoutParams(layoutParams);
            labelPositionRow.addView(leftImage);

            String labelText = context.getString(R.string.settings_label_position);
            String valueText;

            // This is the map object that changeLabelPosition mutates. Runnables below also read
            // it when they fire, so they see values updated after this point.
            HashMap<String, String> preferences = Preferences.getInstance().getInnerPreferences();
            // TOP and BOTTOM both show the vertical label text, and any other stored value shows
            // the other one. The code calls equals on the looked-up value, so it relies on the map
            // holding this key.
            if(preferences.get(GlobalInfo.PREF_JSON_LABELFORM_POSITION_N).equals(GlobalInfo.PREF_LABELFORM_POSITION_TOP)
                    || preferences.get(GlobalInfo.PREF_JSON_LABELFORM_POSITION_N).equals(GlobalInfo.PREF_LABELFORM_POSITION_BOTTOM))
                valueText = context.getString(R.string.settings_label_position_value_v);
            else
                valueText = context.getString(R.string.settings_label_position_value_o);

            // Keeps the value TextView reachable so the click handler can rewrite it in place
            // after toggling.
            final SettingLabelValueSingleClick labelPosition = new SettingLabelValueSingleClick(labelText, valueText);
            labelPosition.layout.setLayoutParams(layoutParamsInfo);
            labelPositionRow.addView(labelPosition.layout);

            // The listener is on the whole row rather than on the text, so a tap anywhere in the
            // row toggles the setting. It also passes the value view to update.
            labelPositionRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeLabelPosition(labelPosition.value);
                }
            });

            ImageView rightImage = new ImageView(context);
            rightImage.setImageResource(R.drawable.ic_home_black_24px);
            rightImage.setVisibility(View.INVISIBLE);
            // column layout property
            TableRow.LayoutParams layoutParams1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            layoutParams1.column = 2;
            layoutParams1.span = 1;
            rightImage.setLayoutParams(layoutParams1);
            labelPositionRow.addView(rightImage);

            tableLayout.addView(labelPositionRow);


            //Sezione - Tipo visualizzazione dati nella lista
            TableRow labelListPositionRow = new TableRow(context);
            labelText = context.getString(R.string.settings_label_list_position);
            // Maps the stored show type to its display string. FLUSSO, GRIGLIA and ELENCO each
            // have their own string, and any other value, including the default type, shows the
            // default string.
            if(Preferences.getInstance().getShowTypeList().equals(Preferences.PREF_LIST_SHOWTYPE_FLUSSO))
                valueText = context.getString(R.string.settings_label_list_type_value_flusso);
            else if(Preferences.getInstance().getShowTypeList().equals(Preferences.PREF_LIST_SHOWTYPE_GRIGLIA))
                valueText = context.getString(R.string.settings_label_list_type_value_griglia);
            else if(Preferences.getInstance().getShowTypeList().equals(Preferences.PREF_LIST_SHOWTYPE_ELENCO))
                valueText = context.getString(R.string.settings_label_list_type_value_elenco);
            else
                valueText = context.getString(R.string.settings_label_list_type_value_default);
            final SettingLabelValueSingleClick listTypeSetting = new SettingLabelValueSingleClick(labelText, valueText);
            listTypeSetting.layout.setLayoutParams(layoutParamsInfo);
            labelListPositionRow.addView(listTypeSetting.layout);

            // Each tap steps the list type once through the cycle in changeListType and refreshes
            // the shown value.
            labelListPositionRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeListType(listTypeSetting.value);
                }
            });

            tableLayout.addView(labelListPositionRow);


            //Sezione - Dimensione carattere
            TableRow labelDimensioneCarattereRow = new TableRow(context);
            labelText = context.getString(R.string.settings_dimensione_carattere);
            // The value is shown as a percentage, such as 100%. addEventi later parses this same
            // text back to an int after stripping the percent sign, so this format must stay in
            // step with it.
            valueText = Preferences.getInstance().getDimensioneCarattere() + "%";
            final SettingLabelValueStepper dimensioneSetting = new SettingLabelValueStepper(labelText, valueText);

            // Because layoutParamsInfo is one shared object, setting its width to MATCH_PARENT on
            // the next line changes the width for every view that holds these params, not just
            // this row.
            dimensioneSetting.layout.setLayoutParams(layoutParamsInfo);
            dimensioneSetting.layout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            dimensioneSetting.stepper.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

            // Wires the minus and plus buttons of the inflated stepper. It must run after the
            // constructor, which is what creates value and stepper.
            dimensioneSetting.addEventi();

            labelDimensioneCarattereRow.addView(dimensioneSetting.layout);
            tableLayout.addView(labelDimensioneCarattereRow);


            //Sezione - Localizzazione
            TableRow sectionLocalizzazioneRow = new TableRow(context);
            TextView sectionLocalizzazioneTextView = new TextView(context);
            sectionLocalizzazioneTextView.setText(R.string.settings_section_localizzazione);
            sectionLocalizzazioneTextView.setTextColor(context.getResources().getColor(R.color.colorMexalGreen2));
            sectionLocalizzazioneTextView.setLayoutParams(layoutParamsSection);
            sectionLocalizzazioneRow.addView(sectionLocalizzazioneTextView);
            tableLayout.addView(sectionLocalizzazioneRow);

            //Sezione - Abilita localizzazione
            TableRow labelLocalizzazioneRow = new TableRow(context);

            LinearLayout layoutLocalizzazione = new LinearLayout(context);
            layoutLocalizzazione.setOrientation(LinearLayout.VERTICAL);

            Switch LocalizzazioneSwitch = new Switch(context);

            // SE LO SCHERMO HA DIMENSIONI SMALL
            if (isScreenSizeSmall) {
                // On small screens the switch text is cleared, and a separate TextView carrying
                // the label goes first in the vertical layout. The switch is added after it, so it
                // sits on its own line below.
                LocalizzazioneSwitch.setText("");

                TextView textViewScreenSizeSmall = new TextView(context);
                textViewScreenSizeSmall.setText(R.string.settings_label_localizzazione);
                textViewScreenSizeSmall.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
                layoutLocalizzazione.addView(textViewScreenSizeSmall);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LocalizzazioneSwitch.setLayoutParams(params);

            } else
                LocalizzazioneSwitch.setText(R.string.settings_label_localizzazione);

            LocalizzazioneSwitch.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
            // The checked state is set before the listener is attached, so loading the saved value
            // does not fire the handler or call the GPS manager.
            LocalizzazioneSwitch.setChecked(Preferences.getInstance().getSalvaLocalizzazione());

            LocalizzazioneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Persists the choice first. Turning it off stops sending GPS data, and
                    // turning it on calls setMinuti with 0 on the GPS manager.
                    Preferences.getInstance().setSalvaLocalizzazione(isChecked);
                    if (!isChecked)
                        ManagerGPS.getInstance().stopSendGPSData();
                    else {
                        ManagerGPS.getInstance().setMinuti(0);
                    }
                }
            });
            // The switch is added after any small-screen label, so on small screens the label sits
            // above the switch. On larger screens the switch carries the label itself.
            layoutLocalizzazione.setLayoutParams(layoutParamsInfo);
            layoutLocalizzazione.addView(LocalizzazioneSwitch);


            labelLocalizzazioneRow.addView(layoutLocalizzazione);

            tableLayout.addView(labelLocalizzazioneRow);

            //Sezione -  Salva Filtri sulle Categorie
            TableRow sectionSalvaFiltriRow = new TableRow(context);
            TextView sectionSalvaFiltriTextView = new TextView(context);
            sectionSalvaFiltriTextView.setText(R.string.settings_section_salva_filtri);
            sectionSalvaFiltriTextView.setTextColor(context.getResources().getColor(R.color.colorMexalGreen2));
            sectionSalvaFiltriTextView.setLayoutParams(layoutParamsSection);
            sectionSalvaFiltriRow.addView(sectionSalvaFiltriTextView);
            tableLayout.addView(sectionSalvaFiltriRow);

            //Sezione - Abilita salva filtri
            TableRow labelSalvaFiltriRow = new TableRow(context);

            LinearLayout layoutSalvaFiltri = new LinearLayout(context);
            layoutSalvaFiltri.setOrientation(LinearLayout.VERTICAL);

            Switch SalvaFiltriSwitch = new Switch(context);

            // SE LO SCHERMO HA DIMENSIONI SMALL
            if (isScreenSizeSmall) {
                SalvaFiltriSwitch.setText("");

                TextView textViewScreenSizeSmall = new TextView(context);
                textViewScreenSizeSmall.setText(R.string.settings_label_salva_filtri);
                textViewScreenSizeSmall.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
                layoutSalvaFiltri.addView(textViewScreenSizeSmall);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                SalvaFiltriSwitch.setLayoutParams(params);

            } else
                SalvaFiltriSwitch.setText(R.string.settings_label_salva_filtri);

            SalvaFiltriSwitch.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
            // Set before the listener below, so loading the saved filter setting writes nothing
            // back.
            SalvaFiltriSwitch.setChecked(Preferences.getInstance().getSalvaFiltriCategorie());

            SalvaFiltriSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only the preference is written here. No GuiHandler refresh is called for
                    // this setting.
                    Preferences.getInstance().setSalvaFiltriCategorie(isChecked);
                }
            });
            layoutSalvaFiltri.setLayoutParams(layoutParamsInfo);
            layoutSalvaFiltri.addView(SalvaFiltriSwitch);


            labelSalvaFiltriRow.addView(layoutSalvaFiltri);

            tableLayout.addView(labelSalvaFiltriRow);


            //Sezione - Salva proprieta scheda in modifica (allargata/ridotta)
            TableRow labelSalvaProprietaRow = new TableRow(context);

            LinearLayout layoutSalvaProprieta = new LinearLayout(context);
            layoutSalvaProprieta.setOrientation(LinearLayout.VERTICAL);

            Switch SalvaProprietaSwitch = new Switch(context);

            // SE LO SCHERMO HA DIMENSIONI SMALL
            if (isScreenSizeSmall) {
                SalvaProprietaSwitch.setText("");

                TextView textViewScreenSizeSmall = new TextView(context);
                textViewScreenSizeSmall.setText(R.string.settings_label_salva_proprieta);
                textViewScreenSizeSmall.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
                layoutSalvaProprieta.addView(textViewScreenSizeSmall);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                SalvaProprietaSwitch.setLayoutParams(params);

            } else
                SalvaProprietaSwitch.setText(R.string.settings_label_salva_proprieta);

            SalvaProprietaSwitch.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
            // Same ordering as the other switches: restore the saved value, then attach the
            // listener that persists changes.
            SalvaProprietaSwitch.setChecked(Preferences.getInstance().getSalvaProprieta());

            SalvaProprietaSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Preferences.getInstance().setSalvaProprieta(isChecked);
                }
            });
            layoutSalvaProprieta.setLayoutParams(layoutParamsInfo);
            layoutSalvaProprieta.addView(SalvaProprietaSwitch);


            labelSalvaProprietaRow.addView(layoutSalvaProprieta);

            tableLayout.addView(labelSalvaProprietaRow);


            //Section Sync


            TableRow sectionSyncRow = new TableRow(context);
            TextView sectionSyncTextView = new TextView(context);
            sectionSyncTextView.setText(R.string.settings_section_sync);
            sectionSyncTextView.setTextColor(context.getResources().getColor(R.color.colorMexalGreen2));
            sectionSyncTextView.setLayoutParams(layoutParamsSection);
            sectionSyncRow.addView(sectionSyncTextView);
            tableLayout.addView(sectionSyncRow);

            TableRow appSyncModeRow = new TableRow(context);

            // Vertical block with the label on top and the current sync mode below, placed in
            // column 1 through layoutParamsInfo.
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);

            TextView appSyncModeLabelTextView = new TextView(context);
            appSyncModeLabelTextView.setText("Modalità");
            appSyncModeLabelTextView.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
            layout.addView(appSyncModeLabelTextView);

            TextView appSyncModeTextView = new TextView(context);
            // GlobalSettings.SYNCH_MODE is read once, when the row is built. Nothing in this
            // constructor's flow updates this TextView later.
            appSyncModeTextView.setText(GlobalSettings.SYNCH_MODE);
            appSyncModeTextView.setTextAppearance(context, VALUE_TEXT_APPEARANCE);

            appSyncModeRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            layout.addView(appSyncModeTextView);

            layout.setLayoutParams(layoutParamsInfo);
            appSyncModeRow.addView(layout);
            tableLayout.addView(appSyncModeRow);

            //abilita scarica immagini articoli
            TableRow appDownloadAttachmentsRow = new TableRow(context);

            LinearLayout layoutDownloadAttachments = new LinearLayout(context);
            layoutDownloadAttachments.setOrientation(LinearLayout.VERTICAL);

            Switch downloadAttachmentsSwitch = new Switch(context);

            // SE LO SCHERMO HA DIMENSIONI SMALL
            if (isScreenSizeSmall) {
                downloadAttachmentsSwitch.setText("");

                downloadAttachmentsSwitch.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                TextView textViewScreenSizeSmall = new TextView(context);
                textViewScreenSizeSmall.setText("Immagini articolo");
                textViewScreenSizeSmall.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
                layoutDownloadAttachments.addView(textViewScreenSizeSmall);

            } else
                downloadAttachmentsSwitch.setText("Immagini articolo");

            downloadAttachmentsSwitch.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
            // Restores the saved attachment-download flag before the persisting listener is
            // attached, so startup does not write it back.
            downloadAttachmentsSwitch.setChecked(Preferences.getInstance().isDownloadAttachmentsEnabled());

            downloadAttachmentsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Preferences.getInstance().setDownloadAttachmentsEnabled(isChecked);
                }
            });

            layoutDownloadAttachments.setLayoutParams(layoutParamsInfo);
            layoutDownloadAttachments.addView(downloadAttachmentsSwitch);

            appDownloadAttachmentsRow.addView(layoutDownloadAttachments);

            tableLayout.addView(appDownloadAttachmentsRow);

            TableRow appLastSyncRow = new TableRow(context);

            LinearLayout layout1 = new LinearLayout(context);
            layout1.setOrientation(LinearLayout.VERTICAL);

            TextView appLastSyncLabelTextView = new TextView(context);
            appLastSyncLabelTextView.setText("Ultimo avvio");
            appLastSyncLabelTextView.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
            layout1.addView(appLastSyncLabelTextView);


            _appLastSyncDateTextView = new TextView(context);
            // The initial last-sync text comes from Preferences. After a sync, the runnables below
            // overwrite this field's text with the map entry for the last sync date.
            _appLastSyncDateTextView.setText(Preferences.getInstance().getLastSyncDate(false));
            _appLastSyncDateTextView.setTextAppearance(context, VALUE_TEXT_APPEARANCE);
            layout1.addView(_appLastSyncDateTextView);

            layout1.setLayoutParams(layoutParamsInfo);
            appLastSyncRow.addView(layout1);

            tableLayout.addView(appLastSyncRow);

            TableRow detSyncButtonRow = new TableRow(context);

            LinearLayout layout2 = new LinearLayout(context);
            layout2.setOrientation(LinearLayout.VERTICAL);

            final TextView detSyncButton = new TextView(context);
            detSyncButton.setText("Ultimo esito");
            detSyncButton.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
            // The default color is taken before any highlight, so the runnable can restore it
            // after the click briefly turns the label green.
            final int defColor = detSyncButton.getCurrentTextColor();
            detSyncButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The text turns green and r runs at once on the same thread. The color is
                    // therefore back to default before the dialog is shown, not after it closes.
                    detSyncButton.setTextColor(context.getResources().getColor(R.color.colorMexalGreen2));
                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            detSyncButton.setTextColor(defColor);

                            String syncResult = AppManager.getInstance().getSyncPhases().getSyncResult();
                            // getSyncResultDialog can return null, and then nothing is shown.
                            DialogView syncResultDialog = GuiHandler.getInstance().getSyncResultDialog("Ultimo esito", syncResult, null);
                            if (syncResultDialog != null)
                                syncResultDialog.show();
                        }
                    };

                    r.run();
                }
            });

            layout2.addView(detSyncButton);

            _appLastSyncResultTextView = new TextView(context);
            // The initial result text is read from AppManager's sync phases at build time. The
            // sync runnables refresh it after each run.
            String syncResult = AppManager.getInstance().getSyncPhases().getSyncResult();
            _appLastSyncResultTextView.setText(syncResult);
            _appLastSyncResultTextView.setTextAppearance(context, VALUE_TEXT_APPEARANCE);
            layout2.addView(_appLastSyncResultTextView);

            layout2.setLayoutParams(layoutParamsInfo);
            detSyncButtonRow.addView(layout2);
            tableLayout.addView(detSyncButtonRow);

            // Created ahead of its row, which is added further down, because the sync button's
            // runnable below already needs to write to it.
            final TextView appLastUpdateTextView = new TextView(context);

            TableRow syncButtonRow = new TableRow(context);

            final TextView syncAppButton = new TextView(context);
            syncAppButton.setText("Sincronizza");
            syncAppButton.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
            final int defaultColor = syncAppButton.getCurrentTextColor();

            syncAppButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    syncAppButton.setTextColor(context.getResources().getColor(R.color.colorMexalGreen2));

                    // The progress view is parented to the inner-app activity and is passed to
                    // syncAppWithChecks, which can use it during the sync. r dismisses it at the
                    // end.
                    final ProgressView progress = AppManager.getInstance().getSyncProgressView(GuiHandler.getInstance().getInnerAppActivity(), context);

                    progress.show();

                    // Post-sync runnable: it restores the button color, copies the last-update and
                    // last-sync values from the shared preferences map and the result from sync
                    // phases into their TextViews, then dismisses the progress view.
                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            syncAppButton.setTextColor(defaultColor);

                            appLastUpdateTextView.setText(preferences.get(GlobalInfo.PREF_JSON_LAST_APP_UPD_N));

                            _appLastSyncDateTextView.setText(preferences.get(GlobalInfo.PREF_JSON_LAST_SYNC_DATA_N));
                            _appLastSyncResultTextView.setText(AppManager.getInstance().getSyncPhases().getSyncResult());

                            progress.dismiss();
                        }
                    };

                    // The sync runs with checks and is handed r together with progress. The row
                    // labels change only when AppManager runs r.
                    AppManager.getInstance().syncAppWithChecks(r, progress);
                }
            });

            syncAppButton.setLayoutParams(layoutParamsInfo);

            syncButtonRow.addView(syncAppButton);

            tableLayout.addView(syncButtonRow);

            //Connection setting


            TableRow networkSettingsButtonRow = new TableRow(context);

            final TextView networkSettingsButton = new TextView(context);
            networkSettingsButton.setText("Credenziali");
            networkSettingsButton.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
            final int networkSettingsButtonDefaultColor = networkSettingsButton.getCurrentTextColor();
            networkSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    networkSettingsButton.setTextColor(context.getResources().getColor(R.color.colorMexalGreen2));
                    networkSettingsButton.setTextColor(networkSettingsButtonDefaultColor);
                    // Not cancelable, so back or outside taps do not close it. It is closed by the
                    // dismiss call in okRunnable after validation passes.
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                    alertBuilder.setCancelable(false);

                    // The login view comes inside a decoration wrapper, with its decoration and
                    // config part hidden. Users and company are made read-only, so only the
                    // passwords and data can be edited here.
                    MDecorationView loginViewWithDecoration = MLoginView.getLoginViewWithDecoration(GuiHandler.getInstance().getCurrentActivity());
                    final MLoginView loginView = (MLoginView) loginViewWithDecoration.getMainView();
                    loginViewWithDecoration.hideDecoration();
                    loginView.hideConfig();

                    loginView.setNoEditableUsersAndAzienda();

                    MSxInstallation currentInst = AppManager.getInstance().getCurrentInstallation();
                    MSxInstallation.Login currentLogin = AppManager.getInstance().getCurrentLogin();
                    MSxInstallation.Azienda currentAzienda = AppManager.getInstance().getAzienda();

                    // Pre-fills the form from the current installation, login and company. The
                    // port int becomes a string by concatenation, and the third argument is passed
                    // as empty.
                    loginView.setParameters(currentInst.indirizzo,
                            "" + currentInst.porta,
                            "",
                            currentLogin.getUtenteSO(),
                            currentLogin.getUtentePass(),
                            currentInst.isLive,
                            currentInst.dominio,
                            currentAzienda.getNome(),
                            currentAzienda.getData(),
                            currentLogin.getPasswordSO(),
                            currentLogin.getPasswordPass());
                    // Both passwords are also set through their own setters after setParameters.
                    loginView.setPassword(currentLogin.getPasswordSO());
                    loginView.setPasswordPass(currentLogin.getPasswordPass());

                    // The login form is wrapped in a ScrollView with fillViewport, so a tall form
                    // can scroll inside the dialog on small screens.
                    ScrollView scrollViewLoginView = new ScrollView(context);

                    scrollViewLoginView.setFillViewport(true);
                    scrollViewLoginView.addView(loginViewWithDecoration);
                    alertBuilder.setView(scrollViewLoginView);
                    final AlertDialog alertDialog = alertBuilder.create();

                    // Runs when the login view's connect action fires. It validates, then either
                    // shows an error and keeps the dialog open, or closes the dialog and applies
                    // the new values.
                    final Runnable okRunnable = new Runnable() {
                        @Override
                        public void run() {
                            boolean haCampiObbligatoriVuoti = false;
                            String title = "Attenzione";
                            String campoObbligatorio = "";
                            String messageSuffix = " è un campo obbligatorio";
                            // Only the second password is required. For example, an empty value
                            // sets the field name to Password and shows the message Password plus
                            // the mandatory-field suffix.
                            if (loginView.getPasswordPass().equals("")) {
                                haCampiObbligatoriVuoti = true;
                                campoObbligatorio = "Password";
                            }

                            if (haCampiObbligatoriVuoti) {
                                String message = campoObbligatorio + messageSuffix;
                                final ErrorView insertPasswordDialog = new ErrorView(GuiHandler.getInstance().getCurrentActivity(), title, message);
                                insertPasswordDialog.show();
                            } else {
                                // The dialog is dismissed first, then both passwords go into the
                                // current login and the data value into the current company.
                                // updateChannel is called only after all three are set.
                                alertDialog.dismiss();

                                currentLogin.setPasswordPass(loginView.getPasswordPass());
                                currentLogin.setPasswordSO(loginView.getPassword());
                                currentAzienda.setData(loginView.getData());

                                AppManager.getInstance().updateChannel();

                            }
                        }
                    };
                    // The validation runnable is handed to the login view, which decides when it
                    // fires, and then the dialog is shown.
                    loginView.setConnettiRunnable(okRunnable);
                    alertDialog.show();
                }
            });

            networkSettingsButton.setLayoutParams(layoutParamsInfo);

            networkSettingsButtonRow.addView(networkSettingsButton);

            tableLayout.addView(networkSettingsButtonRow);


            // System section header. It precedes the log, developer mode, last update and update
            // check rows.
            TableRow sectionSysRow = new TableRow(context);
            TextView sectionSysTextView = new TextView(context);
            sectionSysTextView.setText(R.string.settings_section_sys);
            sectionSysTextView.setTextColor(context.getResources().getColor(R.color.colorMexalGreen2));
            sectionSysTextView.setLayoutParams(layoutParamsSection);
            sectionSysRow.addView(sectionSysTextView);
            tableLayout.addView(sectionSysRow);

            TableRow appLogRow = new TableRow(context);

            LinearLayout layoutLog = new LinearLayout(context);
            layoutLog.setOrientation(LinearLayout.VERTICAL);

            final Switch logSwitch = new Switch(context);
            // This color is read right after construction and before setTextAppearance, so the
            // long-press handler restores the switch's initial text color.
            final int logColor = logSwitch.getCurrentTextColor();

            // SE LO SCHERMO HA DIMENSIONI SMALL
            if (isScreenSizeSmall) {
                logSwitch.setText("");

                logSwitch.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                TextView textViewScreenSizeSmall = new TextView(context);
                textViewScreenSizeSmall.setText("Log");
                textViewScreenSizeSmall.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
                layoutLog.addView(textViewScreenSizeSmall);


            } else
                logSwitch.setText("Log");

            logSwitch.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
            logSwitch.setChecked(Preferences.getInstance().getLogEnabled());

            // Logging is switched in two places, the saved preference and the live runtime, so the
            // change applies at once and after restart.
            logSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Preferences.getInstance().setLogEnabled(isChecked);
                    MxRuntime.getRuntime().setLogEnabled(isChecked);
                }
            });

            // A long press shows the log file content in a dialog when getSprixLogContentDialog
            // returns one. It runs synchronously like the other highlight handlers.
            final View.OnLongClickListener logLongListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    logSwitch.setTextColor(context.getResources().getColor(R.color.colorMexalGreen2));
                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            logSwitch.setTextColor(logColor);

                            String sprixLogContent = AppManager.getInstance().getSprixLogFileContent();
                            DialogView sprixLogDialog = GuiHandler.getInstance().getSprixLogContentDialog(sprixLogContent);
                            if (sprixLogDialog != null)
                                sprixLogDialog.show();
                        }
                    };

                    r.run();

                    // Returning true consumes the long press, so it does not also count as a click
                    // that would flip the switch.
                    return true;
                }
            };

            logSwitch.setOnLongClickListener(logLongListener);


            layoutLog.setLayoutParams(layoutParamsInfo);
            layoutLog.addView(logSwitch);

            appLogRow.addView(layoutLog);

            tableLayout.addView(appLogRow);


            TableRow appDeveloperRow = new TableRow(context);

            LinearLayout layoutDeveloper = new LinearLayout(context);
            layoutDeveloper.setOrientation(LinearLayout.VERTICAL);

            Switch developerSwitch = new Switch(context);

            // SE LO SCHERMO HA DIMENSIONI SMALL
            if (isScreenSizeSmall) {
                developerSwitch.setText("");

                developerSwitch.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                TextView textViewScreenSizeSmall = new TextView(context);
                textViewScreenSizeSmall.setText("Modalità sviluppo");
                textViewScreenSizeSmall.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
                layoutDeveloper.addView(textViewScreenSizeSmall);


            } else
                developerSwitch.setText("Modalità sviluppo");

            developerSwitch.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
            // Restores developer mode before attaching the listener. Toggling it only updates
            // Preferences.
            developerSwitch.setChecked(Preferences.getInstance().getDeveloperModeEnabled());

            developerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Preferences.getInstance().setDeveloperModeEnabled(isChecked);
                }
            });

            layoutDeveloper.setLayoutParams(layoutParamsInfo);
            layoutDeveloper.addView(developerSwitch);

            appDeveloperRow.addView(layoutDeveloper);

            tableLayout.addView(appDeveloperRow);


            TableRow appLastUpdateRow = new TableRow(context);

            LinearLayout layout3 = new LinearLayout(context);
            layout3.setOrientation(LinearLayout.VERTICAL);

            TextView appLastUpdateLabelTextView = new TextView(context);
            appLastUpdateLabelTextView.setText("Ultimo aggiornamento");
            appLastUpdateLabelTextView.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
            layout3.addView(appLastUpdateLabelTextView);

            // This view was created earlier for the sync callback. Here it gets its initial text
            // from the shared preferences map and is placed in its own row.
            appLastUpdateTextView.setText(preferences.get(GlobalInfo.PREF_JSON_LAST_APP_UPD_N));
            appLastUpdateTextView.setTextAppearance(context, VALUE_TEXT_APPEARANCE);
            layout3.addView(appLastUpdateTextView);

            layout3.setLayoutParams(layoutParamsInfo);
            appLastUpdateRow.addView(layout3);

            tableLayout.addView(appLastUpdateRow);

            TableRow updateButtonRow = new TableRow(context);

            final TextView updateAppButton = new TextView(context);
            updateAppButton.setText("Controlla aggiornamento");
            updateAppButton.setTextAppearance(context, LABEL_TEXT_APPEARANCE);

            // Both colors are computed once and captured, so each click and callback reuses them
            // without another resource lookup.
            final int defaultTextColor = updateAppButton.getCurrentTextColor();
            final int highLightTextColor = context.getResources().getColor(R.color.colorMexalGreen2);

            updateAppButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    updateAppButton.setTextColor(highLightTextColor);

                    final ProgressView progress = new ProgressView(GuiHandler.getInstance().getInnerAppActivity(), context,
                            "Controllo aggiornamento",
                            "Controllo aggiornamento in corso...");
                    progress.show();


                    // Passed three times to updateAppWithChecks. isDismissed makes sure
                    // progress.dismiss runs at most once, even if AppManager calls more than one
                    // of these slots. The color reset is harmless to repeat.
                    Runnable afterCheckUpdRunnable = new Runnable() {
                        private boolean isDismissed = false;
                        @Override
                        public void run() {
                            updateAppButton.setTextColor(defaultTextColor);
                            if (!isDismissed) {
                                progress.dismiss();
                                isDismissed = true;
                            }
                        }
                    };

                    // Runs after a successful app update. It first posts the label refresh and the
                    // info-row refresh to the UI thread, then starts a data sync with a second
                    // progress dialog.
                    Runnable afterUpdateOkRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // The refresh goes through runOnUiThread because view updates must run
                            // on the main thread, and this runnable is called by AppManager.
                            GuiHandler.getInstance().getInnerAppActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    appLastUpdateTextView.setText(preferences.get(GlobalInfo.PREF_JSON_LAST_APP_UPD_N));
                                    updatePassAppInfoGUI();
                                }
                            });

                            //Dialog di avanzamento dell'aggiornamento dati dopo l'aggiornamento della app
                            ProgressView progress = new ProgressView(GuiHandler.getInstance().getInnerAppActivity(), context,
                                    "Aggiornamento dati",
                                    "Aggiornamento dati in corso...");
                            // This progress is a new local that shadows the outer one. The
                            // runnable below dismisses this second dialog, while the first is
                            // handled by afterCheckUpdRunnable.
                            progress.show();

                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    _appLastSyncDateTextView.setText(preferences.get(GlobalInfo.PREF_JSON_LAST_SYNC_DATA_N));
                                    _appLastSyncResultTextView.setText(AppManager.getInstance().getSyncPhases().getSyncResult());
                                    progress.dismiss();
                                }
                            };
                            // This uses syncApp, not syncAppWithChecks as the sync button does. r
                            // refreshes the sync date and result rows and dismisses the second
                            // progress dialog.
                            AppManager.getInstance().syncApp(r, progress);
                        }
                    };

                    // Runnables are passed in slot order: slots two, four and six receive
                    // afterCheckUpdRunnable, slot three afterUpdateOkRunnable, and the rest null.
                    AppManager.getInstance().updateAppWithChecks(null, afterCheckUpdRunnable, afterUpdateOkRunnable, afterCheckUpdRunnable, null, afterCheckUpdRunnable, null);
                }
            });

            updateAppButton.setLayoutParams(layoutParamsInfo);

            updateButtonRow.addView(updateAppButton);

            tableLayout.addView(updateButtonRow);
        }

        //Section info
        TableRow sectionInfoRow = new TableRow(context);
        // From here the rows are common to both modes, starting with the info header. The values
        // are filled at the end, either by updatePassAppInfoGUI or from the GlobalInfo app manager
        // fields.
        TextView sectionInfoTextView = new TextView(context);
        sectionInfoTextView.setText(R.string.settings_section_info);
        sectionInfoTextView.setTextColor(context.getResources().getColor(R.color.colorMexalGreen2));
        sectionInfoTextView.setLayoutParams(layoutParamsSection);
        sectionInfoRow.addView(sectionInfoTextView);
        tableLayout.addView(sectionInfoRow);

        TableRow appNameRow = new TableRow(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView appNameLabelTextView = new TextView(context);
        appNameLabelTextView.setText("Nome");
        appNameLabelTextView.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
        layout.addView(appNameLabelTextView);

        TextView appNameTextView = new TextView(context);

        // Outside inner-app mode, the info block gets 16 dp side padding. The inner-app rows
        // instead rely on the invisible side icons for their indent.
        if (!isInnerApp) {
            int SETTINGS_PADDING_LEFT_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_LEFT);
            int SETTINGS_PADDING_TOP_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_TOP);
            int SETTINGS_PADDING_RIGHT_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_RIGHT);
            int SETTINGS_PADDING_BOTTOM_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_BOTTOM);

            layout.setPadding(SETTINGS_PADDING_LEFT_PX, SETTINGS_PADDING_TOP_PX, SETTINGS_PADDING_RIGHT_PX, SETTINGS_PADDING_BOTTOM_PX);
        }
        appNameTextView.setTextAppearance(context, VALUE_TEXT_APPEARANCE);

        layout.addView(appNameTextView);

        layout.setLayoutParams(layoutParamsInfo);
        appNameRow.addView(layout);

        tableLayout.addView(appNameRow);

        TableRow appVersionRow = new TableRow(context);

        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView appVersionLabelTextView = new TextView(context);
        appVersionLabelTextView.setText("Versione");
        appVersionLabelTextView.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
        layout.addView(appVersionLabelTextView);

        TextView appVersionTextView = new TextView(context);

        if (!isInnerApp) {
            int SETTINGS_PADDING_LEFT_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_LEFT);
            int SETTINGS_PADDING_TOP_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_TOP);
            int SETTINGS_PADDING_RIGHT_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_RIGHT);
            int SETTINGS_PADDING_BOTTOM_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_BOTTOM);
            layout.setPadding(SETTINGS_PADDING_LEFT_PX, SETTINGS_PADDING_TOP_PX, SETTINGS_PADDING_RIGHT_PX, SETTINGS_PADDING_BOTTOM_PX);
        }
        appVersionTextView.setTextAppearance(context, VALUE_TEXT_APPEARANCE);

        layout.addView(appVersionTextView);

        layout.setLayoutParams(layoutParamsInfo);
        appVersionRow.addView(layout);

        tableLayout.addView(appVersionRow);

        // Null unless the inner-app branch below creates them. They are copied to fields only
        // inside an isInnerApp check, so no refresh method sees null in that mode.
        TextView appCodeTextView = null;
        TextView appDataScadenzaTextView = null;
        TextView appLivelloLicenzaTextView = null;
        if (isInnerApp) {
            TableRow appCodeRow = new TableRow(context);

            LinearLayout layout1 = new LinearLayout(context);
            layout1.setOrientation(LinearLayout.VERTICAL);

            TextView appCodeLabelTextView = new TextView(context);
            appCodeLabelTextView.setText("Codice");
            appCodeLabelTextView.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
            layout1.addView(appCodeLabelTextView);

            appCodeTextView = new TextView(context);
            appCodeTextView.setTextAppearance(context, VALUE_TEXT_APPEARANCE);

            layout1.addView(appCodeTextView);

            layout1.setLayoutParams(layoutParamsInfo);
            appCodeRow.addView(layout1);

            tableLayout.addView(appCodeRow);

            TableRow appDataScadenzaRow = new TableRow(context);

            LinearLayout layout2 = new LinearLayout(context);
            layout2.setOrientation(LinearLayout.VERTICAL);

            TextView appDataScadenzaLabelTextView = new TextView(context);
            appDataScadenzaLabelTextView.setText("Data scadenza");
            appDataScadenzaLabelTextView.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
            layout2.addView(appDataScadenzaLabelTextView);

            appDataScadenzaTextView = new TextView(context);
            appDataScadenzaTextView.setTextAppearance(context, VALUE_TEXT_APPEARANCE);
            layout2.addView(appDataScadenzaTextView);

            layout2.setLayoutParams(layoutParamsInfo);
            appDataScadenzaRow.addView(layout2);

            tableLayout.addView(appDataScadenzaRow);

            TableRow appLivelloLicenzaRow = new TableRow(context);

            LinearLayout layout3 = new LinearLayout(context);
            layout3.setOrientation(LinearLayout.VERTICAL);

            TextView appLivelloLicenzaLabelTextView = new TextView(context);
            appLivelloLicenzaLabelTextView.setText("Livello licenza");
            appLivelloLicenzaLabelTextView.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
            layout3.addView(appLivelloLicenzaLabelTextView);

            appLivelloLicenzaTextView = new TextView(context);
            appLivelloLicenzaTextView.setTextAppearance(context, VALUE_TEXT_APPEARANCE);
            layout3.addView(appLivelloLicenzaTextView);

            layout3.setLayoutParams(layoutParamsInfo);
            appLivelloLicenzaRow.addView(layout3);

            tableLayout.addView(appLivelloLicenzaRow);
        }

        // The fields are assigned before updatePassAppInfoGUI, which writes through them. Calling
        // it earlier would dereference null fields.
        _appNameTextView = appNameTextView;
        _appVersionTextView = appVersionTextView;
        if (isInnerApp) {
            _appCodeTextView = appCodeTextView;
            _appDataScadenzaTextView = appDataScadenzaTextView;
            _appLivelloLicenzaTextView = appLivelloLicenzaTextView;
            updatePassAppInfoGUI();
        } else {
            // Outside inner-app mode, name and version come from the GlobalInfo app manager
            // constants and are not refreshed later.
            String appManagerName = GlobalInfo.APPMANAGER_NAME;
            appNameTextView.setText(appManagerName);
            String appManagerVersion = GlobalInfo.APPMANAGER_VERSION_NAME;
            // Builds the version text. For example, name 2.1, code 5 and build 3 give 2.1 (Build
            // 5.3; then the build date, then the runtime ABI, then a closing parenthesis.
            appManagerVersion = appManagerVersion + " (Build "
                    + GlobalInfo.APPMANAGER_VERSION_CODE + "."
                    + GlobalInfo.APPMANAGER_VERSION_BUILD + "; "
                    + GlobalInfo.APPMANAGER_VERSION_BUILD_DATE + "; "
                    + MxRuntime.getRuntime().getABI() + ")";
            appVersionTextView.setText(appManagerVersion);
        }

        // App-manager-only rows: device info, the editable identifier alias and the advanced-info
        // entry. The padding values are converted once here and reused by these three blocks.
        if (!isInnerApp) {
            // Mostra info dispositivo
            int SETTINGS_PADDING_LEFT_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_LEFT);
            int SETTINGS_PADDING_TOP_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_TOP);
            int SETTINGS_PADDING_RIGHT_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_RIGHT);
            int SETTINGS_PADDING_BOTTOM_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_BOTTOM);

            TableRow devInfoRow = new TableRow(context);

            TextView devInfoLabelTextView = new TextView(context);
            devInfoLabelTextView.setText("Dispositivo");
            devInfoLabelTextView.setTextAppearance(context, LABEL_TEXT_APPEARANCE);

            TextView devInfoTextView = new TextView(context);
            // Device text comes ready-formatted from GlobalUtils.getAndroidInfoForUser, and is
            // shown under the label in one padded vertical block.
            String androidInfo = GlobalUtils.getAndroidInfoForUser();
            devInfoTextView.setText(androidInfo);

            devInfoTextView.setTextAppearance(context, VALUE_TEXT_APPEARANCE);

            LinearLayout layout2 = new LinearLayout(context);
            layout2.setOrientation(LinearLayout.VERTICAL);
            layout2.setPadding(SETTINGS_PADDING_LEFT_PX, SETTINGS_PADDING_TOP_PX, SETTINGS_PADDING_RIGHT_PX, SETTINGS_PADDING_BOTTOM_PX);
            layout2.setLayoutParams(layoutParamsInfo);
            layout2.addView(devInfoLabelTextView);
            layout2.addView(devInfoTextView);
            devInfoRow.addView(layout2);

            tableLayout.addView(devInfoRow);

            final TextView idAppManagerLabelTextView = new TextView(context);
            idAppManagerLabelTextView.setText("Identificatore");
            idAppManagerLabelTextView.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
            final int idAppManagerDefaultColor = idAppManagerLabelTextView.getCurrentTextColor();

            final TextView idAppManagerTextView = new TextView(context);
            // Shown as the id followed by the alias in parentheses. saveRunnable writes this same
            // format after a successful save.
            idAppManagerTextView.setText(GlobalInfo.APPMANAGER_INST_ID + " (" + GlobalInfo.APPMANAGER_INST_NAME + ")");

            idAppManagerTextView.setTextAppearance(context, VALUE_TEXT_APPEARANCE);

            TableRow idAppManagerInfoRow = new TableRow(context);

            LinearLayout layout4 = new LinearLayout(context);
            layout4.setOrientation(LinearLayout.VERTICAL);
            layout4.setPadding(SETTINGS_PADDING_LEFT_PX, SETTINGS_PADDING_TOP_PX, SETTINGS_PADDING_RIGHT_PX, SETTINGS_PADDING_BOTTOM_PX);
            layout4.setLayoutParams(layoutParamsInfo);
            layout4.addView(idAppManagerLabelTextView);
            layout4.addView(idAppManagerTextView);
            idAppManagerInfoRow.addView(layout4);

            tableLayout.addView(idAppManagerInfoRow);

            // Tapping the identifier row opens an alias editor. The label is highlighted, and the
            // dialog work is posted to the main looper.
            idAppManagerInfoRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    idAppManagerLabelTextView.setTextColor(context.getResources().getColor(R.color.colorMexalGreen2));
                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            // This local context shadows the field, so the editor's views are
                            // built on the current activity. The padding is converted again for
                            // it.
                            Context context = GuiHandler.getInstance().getCurrentActivity();
                            DialogView dialog = new DialogView(GuiHandler.getInstance().getCurrentActivity(), idAppManagerLabelTextView.getText().toString(), "", true, true);
                            dialog.setCustomTextViewEnabled(true);
                            dialog.setCustomTextViewFontDefault();

                            LinearLayout layout = new LinearLayout(context);
                            layout.setOrientation(LinearLayout.VERTICAL);
                            int SETTINGS_PADDING_LEFT_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_LEFT);
                            int SETTINGS_PADDING_TOP_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_TOP);
                            int SETTINGS_PADDING_RIGHT_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_RIGHT);
                            int SETTINGS_PADDING_BOTTOM_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_BOTTOM);
                            layout.setPadding(SETTINGS_PADDING_LEFT_PX, SETTINGS_PADDING_TOP_PX, SETTINGS_PADDING_RIGHT_PX, SETTINGS_PADDING_BOTTOM_PX);

                            TextView suggest = new TextView(context);
                            suggest.setText("Modifica Nome");

                            EditText id = new EditText(context);
                            id.setText(GlobalInfo.APPMANAGER_INST_ID);
                            GlobalUtils.setInputDefaultProperties(id, true, true);

                            TextView nameLabel = new TextView(context);
                            nameLabel.setText("Alias");

                            // The alias input starts with the current alias.
                            // setInputDefaultProperties is called with a second flag of false
                            // here, unlike the id input.
                            EditText name = new EditText(context);
                            name.setText(GlobalInfo.APPMANAGER_INST_NAME);
                            GlobalUtils.setInputDefaultProperties(name, true, false);

                            // The label and the hint take the EditText's own left and right
                            // padding, so their text lines up with the text typed in the field.
                            nameLabel.setPadding(name.getPaddingLeft(), 0,
                                    name.getPaddingRight(), 0);
                            suggest.setPadding(name.getPaddingLeft(), 0,
                                    name.getPaddingRight(), 0);

                            layout.addView(suggest);
                            layout.addView(name);
                            dialog.setView(layout);

                            // Runs on OK. It writes the cleaned alias to GlobalInfo, saves the
                            // instance info file and updates the identifier row.
                            Runnable saveRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // oldName is kept so the catch block below can put the alias
                                    // back if the file write throws.
                                    String newName = name.getText().toString();
                                    String oldName = GlobalInfo.APPMANAGER_INST_NAME;
                                    GlobalInfo.APPMANAGER_INST_NAME = newName;
                                    // A blank or whitespace-only entry falls back to the default
                                    // alias instead of being stored.
                                    if (newName.trim().isEmpty())
                                        GlobalInfo.APPMANAGER_INST_NAME = GlobalInfo.APPMANAGER_INST_NAME_DEFAULT;
                                    else {
                                        // Mantiene solo i caratteri ASCII stampabili
                                        StringBuilder newNameWithoutSpecialChars = new StringBuilder();
                                        // Keeps only codes 32 to 126, printable ASCII. For
                                        // example, a name with an accented letter loses that
                                        // letter and keeps the rest in order.
                                        for (int i = 0; i < newName.length(); i++) {
                                            char ch = newName.charAt(i);
                                            if (ch >= 32 && ch <= 126)
                                                newNameWithoutSpecialChars.append(ch);
                                        }

                                        GlobalInfo.APPMANAGER_INST_NAME = newNameWithoutSpecialChars.toString();
                                    }

                                    // The global name has already changed before the save. If
                                    // writing the file fails, the previous name is restored, an
                                    // error is shown and the label below is not refreshed.
                                    try {
                                        AppManager.getInstance().saveInstInfoToFile();
                                    } catch (IOException e) {
                                        Log.e(LOG_TAG, "Errore salvataggio alias", e);
                                        GlobalInfo.APPMANAGER_INST_NAME = oldName;
                                        new ErrorView(GuiHandler.getInstance().getCurrentActivity(), "Errore", e.getMessage()).show();
                                        return;
                                    }
                                    // Reached only when the save succeeds. It rebuilds the row
                                    // text from the stored id and the alias now in GlobalInfo.
                                    idAppManagerTextView.setText(GlobalInfo.APPMANAGER_INST_ID + " (" + GlobalInfo.APPMANAGER_INST_NAME + ")");



                                }
                            };

                            // OK runs saveRunnable. Cancel passes null, so nothing is saved and
                            // GlobalInfo keeps the old alias.
                            dialog.setPositiveButton("Ok", saveRunnable);
                            dialog.setNegativeButton("Annulla", null);

                            dialog.show();

                            // The label color is reset right after the dialog is shown, not when
                            // it closes.
                            idAppManagerLabelTextView.setTextColor(idAppManagerDefaultColor);
                        }
                    };

                    // Posting with zero delay on the main looper lets the click handler return
                    // first, so the green highlight can be drawn before the dialog is built.
                    final android.os.Handler handler = new Handler(context.getMainLooper());
                    handler.postDelayed(r,0);
                }
            });

            TableRow advancedInfoRow = new TableRow(context);

            LinearLayout layout3 = new LinearLayout(context);
            layout3.setOrientation(LinearLayout.VERTICAL);
            layout3.setPadding(SETTINGS_PADDING_LEFT_PX, SETTINGS_PADDING_TOP_PX, SETTINGS_PADDING_RIGHT_PX, SETTINGS_PADDING_BOTTOM_PX);
            layout3.setLayoutParams(layoutParamsInfo);

            final TextView advancedInfoButton = new TextView(context);
            advancedInfoButton.setText("Avanzate");
            advancedInfoButton.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
            // Captured by the runnable below as an effectively final local. The advanced dialog
            // restores this color after it is shown.
            int defaultColor = advancedInfoButton.getCurrentTextColor();
            advancedInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    advancedInfoButton.setTextColor(context.getResources().getColor(R.color.colorMexalGreen2));
                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            // The advanced text comes ready-formatted from GlobalUtils and is
                            // shown in a DialogView with its custom text view in the default font.
                            String advancedInfo = GlobalUtils.getAndroidAdvancedInfo();
                            DialogView advInfoDialog = new DialogView(GuiHandler.getInstance().getCurrentActivity(), "Informazioni avanzate", advancedInfo, true, true);
                            advInfoDialog.setCustomTextViewEnabled(true);
                            advInfoDialog.setCustomTextViewFontDefault();
                            advInfoDialog.show();
                            advancedInfoButton.setTextColor(defaultColor);
                        }
                    };

                    android.os.Handler handler = new Handler(context.getMainLooper());
                    handler.postDelayed(r, 0);

                }
            });

            // A long press on the advanced entry starts backup, and returning true keeps the press
            // from also counting as a click.
            boolean enableBackup = true;
            if (enableBackup)
                advancedInfoButton.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        backup();
                        return true;
                    }
                });

            layout3.addView(advancedInfoButton);

            advancedInfoRow.addView(layout3);

            tableLayout.addView(advancedInfoRow);
        }



        // The password section is added only when the current activity is not MainActivity,
        // whatever the mode.
        if(!(GuiHandler.getInstance().getCurrentActivity() instanceof MainActivity)){
            aggiungiSezioneInformazioniPassword(layoutParamsSection, layoutParamsInfo);
        }

        // The button's click opens ListAppActivity from the inner-app activity. The row is added
        // but set INVISIBLE, so it keeps its space at the bottom without being shown.
        TableRow appListButtonRow = new TableRow(context);

        final Button appListButton = new Button(context);
        appListButton.setText("Lista App");
        appListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(GuiHandler.getInstance().getInnerAppActivity(), ListAppActivity.class);
                (GuiHandler.getInstance().getInnerAppActivity()).startActivity(i);
            }
        });

        appListButton.setLayoutParams(layoutParamsButton);

        appListButtonRow.addView(appListButton);

        appListButtonRow.setVisibility(View.INVISIBLE);

        tableLayout.addView(appListButtonRow);

        // The table scrolls inside scrollView. The padded FrameLayout around it is the object
        // handed to callers and to the dialog.
        scrollView = new ScrollView(context);
        scrollView.addView(tableLayout);

        tableLayoutContainer = new FrameLayout(context);

        int SETTINGS_PADDING_LEFT_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_LEFT);
        int SETTINGS_PADDING_TOP_PX= GlobalUtils.dp2px(context, SETTINGS_PADDING_TOP);
        int SETTINGS_PADDING_RIGHT_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_RIGHT);
        int SETTINGS_PADDING_BOTTOM_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_BOTTOM);

        tableLayoutContainer.setPadding(SETTINGS_PADDING_LEFT_PX,
                SETTINGS_PADDING_TOP_PX,
                SETTINGS_PADDING_RIGHT_PX,
                SETTINGS_PADDING_BOTTOM_PX);

        tableLayoutContainer.addView(scrollView);
    }

    /**
     * Adds a header plus three rows when there is no fixed expiry date, or two rows when there is
     * one. It uses the section and info params passed in, so the layout matches the other rows.
     */
    private void aggiungiSezioneInformazioniPassword(TableRow.LayoutParams layoutParamsSection, TableRow.LayoutParams layoutParamsInfo) {
        // The current login may be null. Each branch below then shows a placeholder instead of
        // reading from it.
        MSxInstallation.Login login = AppManager.getInstance().getCurrentLogin();

        //Section Password dell'utente x
        TableRow sectionPasswordoRow = new TableRow(context);
        TextView sectionPasswordTextView = new TextView(context);
        // With a login, the header includes the pass user name. Without one, it shows the same
        // text without a name.
        if(login != null)
            sectionPasswordTextView.setText("Informazioni password utente: " + login.getUtentePass() + " (ultima sincronizzazione)");
        else
            sectionPasswordTextView.setText("Informazioni password utente" + " (ultima sincronizzazione)");
        sectionPasswordTextView.setTextColor(context.getResources().getColor(R.color.colorMexalGreen2));
        sectionPasswordTextView.setLayoutParams(layoutParamsSection);
        sectionPasswordoRow.addView(sectionPasswordTextView);
        tableLayout.addView(sectionPasswordoRow);

        //se la password fissa per l'utente non è impostata
        if(login == null || login.getDataScadenzaPasswordFissa().compareTo("") == 0) {
            // This branch is taken when there is no login or the fixed-expiry date is an empty
            // string. It shows the last change date, the required change interval and the warning
            // days.
            TableRow moddRow = new TableRow(context);

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);

            TextView modLabelTextView = new TextView(context);
            modLabelTextView.setText("Data ultima modifica");
            modLabelTextView.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
            layout.addView(modLabelTextView);

            TextView modTextView = new TextView(context);
            modTextView.setTextAppearance(context, VALUE_TEXT_APPEARANCE);

            if (!isInnerApp) {
                int SETTINGS_PADDING_LEFT_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_LEFT);
                int SETTINGS_PADDING_TOP_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_TOP);
                int SETTINGS_PADDING_RIGHT_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_RIGHT);
                int SETTINGS_PADDING_BOTTOM_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_BOTTOM);
                layout.setPadding(SETTINGS_PADDING_LEFT_PX, SETTINGS_PADDING_TOP_PX, SETTINGS_PADDING_RIGHT_PX, SETTINGS_PADDING_BOTTOM_PX);
            }
            // The placeholder is written first and replaced only when a login exists. The stored
            // date is converted from YYYYMMDD to DDMMYYYY for display.
            modTextView.setText("<Non presente>");
            if (login != null)
                modTextView.setText(GlobalUtils.getDataDDMMYYYYFromYYYYMMDD(login.getDataUltimaModificaPassword()));
            layout.addView(modTextView);

            layout.setLayoutParams(layoutParamsInfo);
            moddRow.addView(layout);
            tableLayout.addView(moddRow);

            TableRow ggscadenzaRow = new TableRow(context);

            LinearLayout layout1 = new LinearLayout(context);
            layout1.setOrientation(LinearLayout.VERTICAL);

            TextView ggscadenzaoLabelTextView = new TextView(context);
            ggscadenzaoLabelTextView.setText("Obbligo modifica (giorni)");
            ggscadenzaoLabelTextView.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
            layout1.addView(ggscadenzaoLabelTextView);

            TextView ggscadenzaTextView = new TextView(context);
            ggscadenzaTextView.setTextAppearance(context, VALUE_TEXT_APPEARANCE);

            if (!isInnerApp) {
                int SETTINGS_PADDING_LEFT_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_LEFT);
                int SETTINGS_PADDING_TOP_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_TOP);
                int SETTINGS_PADDING_RIGHT_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_RIGHT);
                int SETTINGS_PADDING_BOTTOM_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_BOTTOM);

                layout1.setPadding(SETTINGS_PADDING_LEFT_PX, SETTINGS_PADDING_TOP_PX, SETTINGS_PADDING_RIGHT_PX, SETTINGS_PADDING_BOTTOM_PX);
            }
            ggscadenzaTextView.setText("<Non presente>");
            // Days count only when greater than zero. For example, 30 shows as 30 followed, in
            // parentheses, by what sommaGiorniData returns for the last change date and 30 days.
            if (login != null && login.getggScadenzaPassworddaUltimaModifica() > 0)
                ggscadenzaTextView.setText(login.getggScadenzaPassworddaUltimaModifica() +
                        " (" + GlobalUtils.sommaGiorniData(login.getDataUltimaModificaPassword(), login.getggScadenzaPassworddaUltimaModifica()) + ")");
            layout1.addView(ggscadenzaTextView);

            layout1.setLayoutParams(layoutParamsInfo);
            ggscadenzaRow.addView(layout1);

            tableLayout.addView(ggscadenzaRow);

            TableRow ggpreavvisoRow = new TableRow(context);

            LinearLayout layout2 = new LinearLayout(context);
            layout2.setOrientation(LinearLayout.VERTICAL);

            TextView ggpreavvisoLabelTextView = new TextView(context);
            ggpreavvisoLabelTextView.setText("Preavviso obbligo modifica (giorni)");
            ggpreavvisoLabelTextView.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
            layout2.addView(ggpreavvisoLabelTextView);

            TextView ggpreavvisoTextView = new TextView(context);
            ggpreavvisoTextView.setTextAppearance(context, VALUE_TEXT_APPEARANCE);

            if (!isInnerApp) {
                int SETTINGS_PADDING_LEFT_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_LEFT);
                int SETTINGS_PADDING_TOP_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_TOP);
                int SETTINGS_PADDING_RIGHT_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_RIGHT);
                int SETTINGS_PADDING_BOTTOM_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_BOTTOM);

                layout2.setPadding(SETTINGS_PADDING_LEFT_PX, SETTINGS_PADDING_TOP_PX, SETTINGS_PADDING_RIGHT_PX, SETTINGS_PADDING_BOTTOM_PX);
            }
            ggpreavvisoTextView.setText("<Non presente>");
            // A value of -1 keeps the placeholder, and any other value, zero included, is shown as
            // a plain number.
            if (login != null && login.getggPreavvisoScadenzaPassword() != -1)
                ggpreavvisoTextView.setText("" + login.getggPreavvisoScadenzaPassword());
            layout2.addView(ggpreavvisoTextView);

            layout2.setLayoutParams(layoutParamsInfo);
            ggpreavvisoRow.addView(layout2);

            tableLayout.addView(ggpreavvisoRow);
        }
        else {
            // Fixed-expiry branch: the stored fixed date is shown converted to DDMMYYYY, followed
            // by the same warning-days row as the other branch.
            TableRow fissaRow = new TableRow(context);

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);

            TextView fissaLabelTextView = new TextView(context);
            fissaLabelTextView.setText("Data scadenza password");
            fissaLabelTextView.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
            layout.addView(fissaLabelTextView);

            TextView fissaTextView = new TextView(context);
            fissaTextView.setTextAppearance(context, VALUE_TEXT_APPEARANCE);

            if (!isInnerApp) {
                int SETTINGS_PADDING_LEFT_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_LEFT);
                int SETTINGS_PADDING_TOP_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_TOP);
                int SETTINGS_PADDING_RIGHT_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_RIGHT);
                int SETTINGS_PADDING_BOTTOM_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_BOTTOM);
                layout.setPadding(SETTINGS_PADDING_LEFT_PX, SETTINGS_PADDING_TOP_PX, SETTINGS_PADDING_RIGHT_PX, SETTINGS_PADDING_BOTTOM_PX);
            }
            if (login != null)
                fissaTextView.setText(GlobalUtils.getDataDDMMYYYYFromYYYYMMDD(login.getDataScadenzaPasswordFissa()));
            layout.addView(fissaTextView);

            layout.setLayoutParams(layoutParamsInfo);
            fissaRow.addView(layout);
            tableLayout.addView(fissaRow);

            TableRow ggpreavvisoRow = new TableRow(context);

            LinearLayout layout1 = new LinearLayout(context);
            layout1.setOrientation(LinearLayout.VERTICAL);

            TextView ggpreavvisoLabelTextView = new TextView(context);
            ggpreavvisoLabelTextView.setText("Preavviso obbligo modifica (giorni)");
            ggpreavvisoLabelTextView.setTextAppearance(context, LABEL_TEXT_APPEARANCE);
            layout1.addView(ggpreavvisoLabelTextView);

            TextView ggpreavvisoTextView = new TextView(context);
            ggpreavvisoTextView.setTextAppearance(context, VALUE_TEXT_APPEARANCE);

            if (!isInnerApp) {
                int SETTINGS_PADDING_LEFT_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_LEFT);
                int SETTINGS_PADDING_TOP_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_TOP);
                int SETTINGS_PADDING_RIGHT_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_RIGHT);
                int SETTINGS_PADDING_BOTTOM_PX = GlobalUtils.dp2px(context, SETTINGS_PADDING_BOTTOM);

                layout1.setPadding(SETTINGS_PADDING_LEFT_PX, SETTINGS_PADDING_TOP_PX, SETTINGS_PADDING_RIGHT_PX, SETTINGS_PADDING_BOTTOM_PX);
            }
            ggpreavvisoTextView.setText("<Non presente>");
            if(login != null && login.getggPreavvisoScadenzaPassword() != -1)
                ggpreavvisoTextView.setText("" + login.getggPreavvisoScadenzaPassword());
            layout1.addView(ggpreavvisoTextView);

            layout1.setLayoutParams(layoutParamsInfo);
            ggpreavvisoRow.addView(layout1);

            tableLayout.addView(ggpreavvisoRow);
        }
    }

    /**
     * Builds the expiry text for the inner app: the date, the days left in parentheses, and a
     * colored dot when 7 days or fewer remain.
     */
    private SpannableString getDataScadenzaSpannableString() {
        SpannableString dataScadenzaSpannable;
        String dataScadenza = AppManager.getInstance().getApp().getDataScadenza();
        // An empty expiry date shows a no-expiry placeholder with no color span.
        if (dataScadenza.length() == 0) {
            String dataScadenzaUser = "<Nessuna>";
            dataScadenzaSpannable = new SpannableString(dataScadenzaUser);

        } else {
            String dataScadenzaUser;

            // The date is first turned into dd/MM/yyyy text, then parsed back with the same
            // pattern to get a Date.
            dataScadenzaUser = GlobalUtils.getDataDDMMYYYYFromYYYYMMDD(dataScadenza);

            // One day in milliseconds: 24 times 60 times 60 times 1000 equals 86,400,000.
            long tt = 24 * 60 * 60 * 1000;

            String pattern = "dd/MM/yyyy";
            SimpleDateFormat formatter = new SimpleDateFormat(pattern);
            Date expiry = null;
            try {
                expiry = formatter.parse(dataScadenzaUser);
                // The parse gives local midnight at the start of the expiry day. Adding a day
                // minus 1 ms moves it to 23:59:59.999 on that day, so the whole expiry day counts
                // as valid.
                expiry.setTime(expiry.getTime() + tt - 1);
                Log.e(LOG_TAG, "Data di scadenza: " + expiry);
            } catch (Exception e) {

            }

            Date now = new Date();
            long nowInMillis = now.getTime();

            long expiryInMillis = expiry.getTime();

            // Integer division truncates toward zero. For example, 36 hours left gives 1, and 12
            // hours left gives 0. Twelve hours past expiry also gives 0, while two days past gives
            // -2.
            long days = (expiryInMillis - nowInMillis) / (1000 * 60 * 60 * 24);

            String daysString = days + " gg";

            dataScadenzaUser += " (" + daysString + ")";


            // At 7 or fewer days a dot is appended. It is yellow while days is above 0, and red at
            // 0 or below, which includes the last day and any past date.
            if (days <= 7) {
                String postfix = "   ●";
                dataScadenzaUser += postfix;

                dataScadenzaSpannable = new SpannableString(dataScadenzaUser);
                int color;

                if (days > 0)
                    color = Color.YELLOW;
                else
                    color = Color.RED;

                // The span covers only the final character, from length minus 1 to length, so just
                // the dot is colored and the date and day count keep the normal color.
                dataScadenzaSpannable
                        .setSpan(new ForegroundColorSpan(color), dataScadenzaUser.length() - 1, dataScadenzaUser.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else
                dataScadenzaSpannable = new SpannableString(dataScadenzaUser);
        }
        return dataScadenzaSpannable;
    }

    /**
     * Refreshes the five inner-app info rows from GlobalInfo and AppManager. The isInnerApp guard
     * matters because the code, expiry and license fields stay null in the other mode.
     */
    private void updatePassAppInfoGUI() {
        if (isInnerApp) {
            updatePassAppNomeGUI();
            updatePassAppVersioneGUI();
            updatePassAppCodiceGUI();
            updatePassAppDataScadenzaGUI();
            updatePassAppLivelloLicenzaGUI();
        }
    }

    private void updatePassAppNomeGUI() {
        String name = GlobalInfo.APP_NAME;
        _appNameTextView.setText(name);
    }

    /**
     * The version text comes ready-formatted from GlobalInfo.getAppVersionForUser, unlike the
     * app-manager form, which builds it in createSettingsView.
     */
    private void updatePassAppVersioneGUI() {
        String version = GlobalInfo.getAppVersionForUser();
        _appVersionTextView.setText(version);
    }

    private void updatePassAppCodiceGUI() {
        String codice = GlobalInfo.getAppCodeComplete();
        _appCodeTextView.setText(codice);
    }

    /**
     * The text is a SpannableString, so setText keeps the colored dot built by
     * getDataScadenzaSpannableString.
     */
    private void updatePassAppDataScadenzaGUI() {
        SpannableString dataScadenzaSpannable = getDataScadenzaSpannableString();
        _appDataScadenzaTextView.setText(dataScadenzaSpannable);
    }

    /**
     * The license level is turned into text by concatenation, so a number shows as its decimal
     * digits.
     */
    private void updatePassAppLivelloLicenzaGUI() {
        String livelloLicenza = "" + AppManager.getInstance().getApp().getLivelloLicenza();
        _appLivelloLicenzaTextView.setText(livelloLicenza);
    }

    /**
     * Zips the channel's data directory into a new file on the sdcard root. The work runs on a
     * background thread, and every dialog update goes back through runOnUiThread.
     */
    private void backup() {
        final Activity activity = GuiHandler.getInstance().getCurrentActivity();

        File directoryToBackup = new File(MSxChannel.getInstance().getDataDirPath());
        // The backup proceeds only if the sdcard root exists and is a directory. Otherwise the
        // else branch shows an error and no thread starts.
        if (new File("/sdcard").exists() && new File("/sdcard").isDirectory()) {
            String backupFilePath = "/sdcard" + File.separator + "PassMobile".toLowerCase();
            String backupFilePathExt = ".zip";
            int suffixCount = 0;
            String backupFilePathWithSuffix = backupFilePath;
            // Finds a file name that does not exist yet. If the base name with .zip exists, it
            // tries _1, then _2, and so on, so earlier backups are never overwritten.
            while (new File(backupFilePathWithSuffix + backupFilePathExt).exists())
                backupFilePathWithSuffix = backupFilePath + "_" + (++suffixCount);
            final String backupFilePathWithExt = backupFilePathWithSuffix + backupFilePathExt;

            String progressMessage = "Creazione backup in corso...";
            // The progress dialog is shown on the calling thread, before the zip starts, and is
            // dismissed in both the success and failure callbacks.
            final ProgressView progress = new ProgressView(activity, activity, "Creazione backup", progressMessage);
            progress.show();
            // Zipping runs off the main thread, so a large data directory does not block the UI
            // while the progress dialog is up.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        MFileHandler.zip(directoryToBackup, null, new File(backupFilePathWithExt));
                        // Success is reported on the UI thread: the progress is dismissed and the
                        // full backup path is shown. The OK action does nothing more.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.dismiss();
                                ErrorView successView = new ErrorView(activity, "Backup",
                                        "File backup: \n" + backupFilePathWithExt);
                                Runnable okAction = new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                };
                                successView.setOKRunnable(okAction);
                                successView.show();
                            }
                        });
                    } catch (final Throwable t) {
                        // Any Throwable from the zip is caught, errors included, so the progress
                        // dialog is still dismissed and the message is shown instead of the thread
                        // dying silently.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.dismiss();
                                final ErrorView errView = new ErrorView(activity, "Errore", t.getMessage());
                                Runnable okAction = new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                };
                                errView.setOKRunnable(okAction);
                                // The details action opens a second dialog with the full stack
                                // trace from Log.getStackTraceString.
                                Runnable detailsOKAction = new Runnable() {

                                    @Override
                                    public void run() {
                                        ErrorView evDet = new ErrorView(activity, "Dettaglio errore",
                                                Log.getStackTraceString(t));
                                        evDet.setOKRunnable(new Runnable() {
                                            @Override
                                            public void run() {

                                            }
                                        });
                                        evDet.show();
                                    }
                                };
                                errView.setDetailsRunnable(detailsOKAction);
                                errView.show();
                            }
                        });
                    }
                }
            };
            thread.start();
        } else {
            // Missing storage is reported through runOnUiThread as well, so the error view is
            // built on the UI thread even if backup is called from elsewhere.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final ErrorView errView = new ErrorView(activity, "Errore", "Directory /sdcard non esistente");
                    Runnable okAction = new Runnable() {
                        @Override
                        public void run() {

                        }
                    };
                    errView.setOKRunnable(okAction);
                    errView.show();
                }
            });
        }
    }

    /**
     * Does anything only in dialog mode. It puts the container into the DialogView built by the
     * constructor and shows it, and each call sets the view again before showing.
     */
    public void show() {
        if (showSettingsInDialog && dialogView != null) {
            dialogView.setView(tableLayoutContainer);
            dialogView.show();
        }
    }

    /**
     * Returns the padded container built in createSettingsView. In embedded mode the caller adds
     * it to its own layout, since nothing here attaches it.
     */
    public FrameLayout getSettingsView() {
        return tableLayoutContainer;
    }

    /**
     * Flips the stored label position between LEFT and TOP. TOP or BOTTOM becomes LEFT, and
     * anything else becomes TOP, and the passed value view gets the matching text.
     */
    private void changeLabelPosition(TextView labelPosition) {
        HashMap<String, String> preferences = Preferences.getInstance().getInnerPreferences();
        if (preferences.get(GlobalInfo.PREF_JSON_LABELFORM_POSITION_N).equals(GlobalInfo.PREF_LABELFORM_POSITION_TOP)
                || preferences.get(GlobalInfo.PREF_JSON_LABELFORM_POSITION_N).equals(GlobalInfo.PREF_LABELFORM_POSITION_BOTTOM)) {
            preferences.put(GlobalInfo.PREF_JSON_LABELFORM_POSITION_N, GlobalInfo.PREF_LABELFORM_POSITION_LEFT);
            String settingOrientVal = context.getString(R.string.settings_label_position_value_o);
            labelPosition.setText(settingOrientVal);
        } else {
            preferences.put(GlobalInfo.PREF_JSON_LABELFORM_POSITION_N, GlobalInfo.PREF_LABELFORM_POSITION_TOP);
            String settingOrientVal = context.getResources().getString(R.string.settings_label_position_value_v);
            labelPosition.setText(settingOrientVal);
        }

        // After updating the map, GuiHandler is asked to apply the new label position to the
        // forms. The map itself is saved only through saveInnerPreference.
        GuiHandler.getInstance().changeFormLabelPosition();
    }

    private void changeLabelListPosition(TextView labelPosition) {
    }

    /**
     * Steps the list type through default, ELENCO, GRIGLIA and back to default. Any other stored
     * value, such as FLUSSO, goes to default, and the matching string is written to the given
     * view.
     */
    private void changeListType(TextView listType) {
        HashMap<String, String> preferences = Preferences.getInstance().getInnerPreferences();
        // controlla lo stato corrente del tipo di visualizzazione della lista
        if (Preferences.getInstance().getShowTypeList().equals(Preferences.PREF_LIST_SHOWTYPE_DEFAULT)) {
            preferences.put(Preferences.PREF_JSON_LIST_SHOWTYPE_N, Preferences.PREF_LIST_SHOWTYPE_ELENCO);

            String settingOrientVal = context.getString(R.string.settings_label_list_type_value_elenco);
            listType.setText(settingOrientVal);

        } else if (Preferences.getInstance().getShowTypeList().equals(Preferences.PREF_LIST_SHOWTYPE_ELENCO)) {
            preferences.put(Preferences.PREF_JSON_LIST_SHOWTYPE_N, Preferences.PREF_LIST_SHOWTYPE_GRIGLIA);
            String settingOrientVal = context.getResources().getString(R.string.settings_label_list_type_value_griglia);
            listType.setText(settingOrientVal);
        } else {
            preferences.put(Preferences.PREF_JSON_LIST_SHOWTYPE_N, Preferences.PREF_LIST_SHOWTYPE_DEFAULT);
            String settingOrientVal = context.getResources().getString(R.string.settings_label_list_type_value_default);
            listType.setText(settingOrientVal);
        }

        // GuiHandler is asked to redraw lists in the new mode after the preference map is updated.
        GuiHandler.getInstance().changeListShowMode();
    }

    /**
     * Toggles the global sync mode text. Manuale becomes Automatica, and any other value becomes
     * Manuale. The given TextView shows the new value.
     */
    private void changeSyncMode(TextView synchMode) {
        if (GlobalSettings.SYNCH_MODE.equals("Manuale")) {
            GlobalSettings.SYNCH_MODE = "Automatica";
            synchMode.setText(GlobalSettings.SYNCH_MODE);
        } else {
            GlobalSettings.SYNCH_MODE = "Manuale";
            synchMode.setText(GlobalSettings.SYNCH_MODE);
        }
    }

    /**
     * A vertical label-over-value block. Its fields are public so row code can set layout params
     * on layout and pass value to a change handler.
     */
    private class SettingLabelValueSingleClick {
        public TextView label;
        public TextView value;
        public LinearLayout layout = new LinearLayout(context);

        public SettingLabelValueSingleClick(String labelString, String valueString) {
            layout.setOrientation(LinearLayout.VERTICAL);
            label = new TextView(context);
            label.setText(labelString);
            label.setTextAppearance(context, LABEL_TEXT_APPEARANCE);

            value = new TextView(context);
            value.setText(valueString);
            value.setTextAppearance(context, VALUE_TEXT_APPEARANCE);

            layout.addView(label);
            layout.addView(value);
        }
    }

    /**
     * The font-size setting: a label/value block next to an inflated stepper layout. It goes
     * vertical on small screens and horizontal otherwise.
     */
    private class SettingLabelValueStepper {
        /**
         * Field initializers run before the constructor body, so the stepper is inflated and
         * labelLayout exists by the time the constructor arranges them. Both use the outer
         * instance's context.
         */
        public View stepper = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.stepper_dimensione, null);
        public LinearLayout labelLayout = new LinearLayout(context);
        public TextView label;
        public TextView value;
        public LinearLayout layout;

        public SettingLabelValueStepper(String labelString, String valueString) {
            labelLayout.setOrientation(LinearLayout.VERTICAL);
            label = new TextView(context);
            label.setText(labelString);
            label.setTextAppearance(context, LABEL_TEXT_APPEARANCE);

            value = new TextView(context);
            value.setText(valueString);
            value.setTextAppearance(context, VALUE_TEXT_APPEARANCE);

            labelLayout.addView(label);
            labelLayout.addView(value);

            layout = new LinearLayout(context);

            // On small screens the block stacks vertically. The view with id viewTextStepper gets
            // zero width and zero weight, so it takes no horizontal space.
            if (GlobalUtils.isScreenSizeSmall()) {
                layout.setOrientation(LinearLayout.VERTICAL);
                View view = stepper.findViewById(R.id.viewTextStepper);

                LinearLayout.LayoutParams hscLayoutParams = new
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                hscLayoutParams.weight = 0;
                view.setLayoutParams(hscLayoutParams);
            } else
                layout.setOrientation(LinearLayout.HORIZONTAL);

            layout.addView(labelLayout);
            layout.addView(stepper);
        }

        /**
         * Finds the minus and plus images in the inflated stepper and attaches the handlers. It
         * must be called once after construction, or the buttons do nothing.
         */
        void addEventi() {
            ImageView meno = (ImageView) stepper.findViewById(R.id.menoDimensione);
            meno.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current value is read back from the displayed text, with the percent
                    // sign removed. The TextView is therefore the source of truth for the size,
                    // and non-numeric text would make parseInt throw.
                    int valore = Integer.parseInt(value.getText().toString().replace("%", ""));
                    valore = valore - GlobalSettings.stepDimensioneCarattere;
                    // The new value is applied only if it stays at or above the minimum. For
                    // example, with 100% and a step of 10 the new value is 90. Below the minimum,
                    // text, preference and GUI are all left unchanged.
                    if (valore >= GlobalSettings.minDimensioneCarattere) {
                        value.setText(valore + "%");
                        Preferences.getInstance().setDimensioneCarattere(valore);
                        GuiHandler.getInstance().changeListDimensioneCarattere();
                        GuiHandler.getInstance().cambiaDimensioneCarattereInput();

                    }
                }
            });

            ImageView piu = (ImageView) stepper.findViewById(R.id.piuDimensione);
            piu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int valore = Integer.parseInt(value.getText().toString().replace("%", ""));
                    valore = valore + GlobalSettings.stepDimensioneCarattere;
                    // The upper bound works the same way. A step that would go above
                    // maxDimensioneCarattere is ignored, so the stored size stays within the min
                    // to max range set in GlobalSettings.
                    if (valore <= GlobalSettings.maxDimensioneCarattere) {
                        value.setText(valore + "%");
                        Preferences.getInstance().setDimensioneCarattere(valore);
                        // After saving, the list font and the input font are both refreshed
                        // through GuiHandler, so open lists and forms pick up the new percentage.
                        GuiHandler.getInstance().changeListDimensioneCarattere();
                        GuiHandler.getInstance().cambiaDimensioneCarattereInput();

                    }
                }
            });
        }
    }
}
