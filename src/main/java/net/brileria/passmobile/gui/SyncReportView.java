/*
 * Builds an expandable list that reports the failed or warned sync steps of a SyncPhases report.
 * There is one group per step container, taken from the pre, arch and post phases in that order.
 * The constructor collects the group titles and the step lists for each group, passes them to the
 * inner adapter and expands every group. Tapping a child reads the JSON file that its result
 * points to and shows either a summary of unsynced keys or the whole file in a dialog. Rows whose
 * step has neither an error nor a warning collapse their text views.
 */
package net.brileria.passmobile.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.JsonReader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.R;
import net.brileria.passmobile.SyncPhases;
import net.brileria.passmobile.SyncStep;
import net.brileria.passmobile.SyncStepContainer;
import net.brileria.passmobile.global.GlobalUtils;

public class SyncReportView {

    /**
     * Holds the views of a built group or child row in the row's tag, so a recycled convertView
     * can be refilled without rebuilding it; only child rows use htextView2 and htextView3.
     */
    public static class Holder {
        public LinearLayout hlayout;
        public TextView htextView;
        public TextView htextView2;
        public TextView htextView3;
    }

    private Context context;
    private FrameLayout layout;
    private ExpandableListView listView;
    private CustomExpandibleListAdapter listAdapter;

    private String LOG_TAG = "SyncReportView";

    /**
     * Paddings and margins are passed through GlobalUtils.dp2px before use; all four frame
     * paddings are zero.
     */
    private static int SYNCREPORT_PADDING_LEFT = 0;
    private static int SYNCREPORT_PADDING_TOP = 0;
    private static int SYNCREPORT_PADDING_RIGHT = 0;
    private static int SYNCREPORT_PADDING_BOTTOM = 0;

    private static int SYNCREPORT_LEFT_MARGIN_DP = 8;
    private static int SYNCREPORT_LEFT_MARGIN_SECTION_DP = 8;

    private static int SYNCREPORT_LABEL_TEXT_APPEARANCE = android.R.style.TextAppearance_Medium;
    private static int SYNCREPORT_VALUE_TEXT_APPEARANCE = android.R.style.TextAppearance_Small;

    private static int SYNCREPORT_SECTIONTITLE_LEFT_PADDING_DP = 26;

    public SyncReportView(Context context, SyncPhases syncReport) {

        this.context = context;
        this.layout = new FrameLayout(context);

        AbsListView.LayoutParams frameListLayoutLParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.layout.setLayoutParams(frameListLayoutLParams);

        int paddingLeftPx   = GlobalUtils.dp2px(context, SYNCREPORT_PADDING_LEFT);
        int paddingTopPx    = GlobalUtils.dp2px(context, SYNCREPORT_PADDING_TOP);
        int paddingRightPx  = GlobalUtils.dp2px(context, SYNCREPORT_PADDING_RIGHT);
        int paddingBottomPx = GlobalUtils.dp2px(context, SYNCREPORT_PADDING_BOTTOM);

        this.layout.setPadding(paddingLeftPx, paddingTopPx, paddingRightPx, paddingBottomPx);

        this.listView = new ExpandableListView(this.context);

        // The selector is tinted with SRC_ATOP, so only its opaque pixels take the color.
        Drawable groupIndicator = GuiHandler.getInstance().getInnerAppActivity().getResources().getDrawable(R.drawable.list_exp_selector);
        int color = GuiHandler.getInstance().getInnerAppActivity().getResources().getColor(R.color.colorMexalGreen2);
        groupIndicator.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));

        this.listView.setGroupIndicator(groupIndicator);
        this.listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // A step result with a null or empty path still consumes the click but opens no
                // dialog.
                String filePath = listAdapter.getChild(groupPosition, childPosition).getRes().getPath();
                if (filePath == null || filePath.length() == 0) return true;

                File f = new File(filePath);

                String msg = null;
                if (f.exists()) {

                    boolean leggoFileJsonCompleto = false;

                    JsonReader jsonReader = null;
                    try {
                        // The file must hold a top-level JSON object; keys other than ErroriChiavi
                        // and ElencoChiavi are skipped.
                        jsonReader = new JsonReader(new BufferedReader(new FileReader(filePath)));

                        boolean hasErroriChiavi = false;

                        int numeroErroriChiavi = 0;
                        StringBuilder sbErroriChiavi = new StringBuilder();
                        String errore = null;
                        String chiave = null;

                        int numeroElencoChiavi = 0;

                        jsonReader.beginObject();
                        while (jsonReader.hasNext()) {
                            String name = jsonReader.nextName();

                            // Each Chiave starts a new numbered line and each Errore is appended
                            // to the current line. [{"Chiave":"A","Errore":"x"},{"Chiave":"B"}]
                            // gives "1. Chiave: 'A' Errore: 'x'" and "2. Chiave: 'B'". An Errore
                            // placed before its Chiave joins the previous line.
                            if (name.equals("ErroriChiavi")) {
                                jsonReader.beginArray();

                                while (jsonReader.hasNext()) {

                                    jsonReader.beginObject();

                                    while (jsonReader.hasNext()) {
                                        String nameEC = jsonReader.nextName();
                                        if (nameEC.equals("Chiave")) {
                                            chiave = jsonReader.nextString();
                                            numeroErroriChiavi++;

                                            if (sbErroriChiavi.length() > 0) sbErroriChiavi.append("\n");

                                            sbErroriChiavi.append(numeroErroriChiavi + ". ");
                                            sbErroriChiavi.append("Chiave: '" + chiave + "'");
                                        } else if (nameEC.equals("Errore")) {
                                            errore = jsonReader.nextString();
                                            sbErroriChiavi.append(" ");
                                            sbErroriChiavi.append("Errore: '" + errore + "'");
                                        } else {
                                            jsonReader.skipValue();
                                        }
                                    }

                                    jsonReader.endObject();
                                }
                                jsonReader.endArray();

                                // Set even for an empty array, so the summary can report zero
                                // unsynced records.
                                hasErroriChiavi = true;
                            } else if(name.equals("ElencoChiavi")) {
                                jsonReader.beginArray();

                                while (jsonReader.hasNext()) {

                                    numeroElencoChiavi++;
                                    jsonReader.skipValue();
                                }
                                jsonReader.endArray();
                            } else {
                                jsonReader.skipValue();
                            }
                        }
                        jsonReader.close();

                        // Without an ErroriChiavi key the summary is dropped and the whole file is
                        // shown instead.
                        if (!hasErroriChiavi) leggoFileJsonCompleto = true;
                        else {
                            msg = "Numero record sincronizzati: " + numeroElencoChiavi;

                            msg += "\n\nNumero record non sincronizzati: " + numeroErroriChiavi;
                            msg += "\n" + sbErroriChiavi.toString();
                        }

                    } catch (Exception e) {
                        // Any failure while parsing, such as malformed JSON or a value of the
                        // wrong type, also falls back to showing the whole file.
                        leggoFileJsonCompleto = true;
                    } finally {
                        GlobalUtils.closeQuietly(jsonReader);
                    }

                    if (leggoFileJsonCompleto) {
                        msg = AppManager.getInstance().readAJason(filePath);
                    }
                } else {
                    // A missing file still opens the dialog, with this message in place of the
                    // details.
                    msg = "Il file '" + filePath + "' non esiste";
                }

                DialogView detailsDialog = new DialogView(GuiHandler.getInstance().getInnerAppActivity(), "Dettaglio", msg, false, false);
                if (f.exists()) detailsDialog.setCustomTextViewEnabled(true);
                detailsDialog.setPositiveButton("ok", null);
                detailsDialog.show();
                return true;
            }
        });

        this.layout.addView(this.listView);

        // Each step list is stored under the group's index as a string, taken as size - 1 right
        // after the title is added, so keys match adapter positions even when two containers share
        // a title.
        ArrayList<String> sectionTitles = new ArrayList<>();
        HashMap<String, ArrayList<SyncStep>> items = new HashMap<>();
        if (syncReport != null) {

            if (syncReport.getPreArchSyncPhase() != null) {
                for (SyncStepContainer generale : syncReport.getPreArchSyncPhase()) {
                    String description = generale.getDescription();
                    String name = generale.getName();
                    String groupName;
                    // The description is preferred; an empty description falls back to the name,
                    // which may itself be null.
                    if (description != null && description.length() > 0) groupName = description;
                    else groupName = name;
                    sectionTitles.add(groupName);

                    ArrayList<SyncStep> stepsWithError = new ArrayList<>();
                    // Null steps and steps without a result are skipped; only failed results enter
                    // the pre-phase groups.
                    for (SyncStep step : generale.getSteps()) {
                        if (step == null) continue;
                        if (step.getRes() == null) continue;

                        if (!step.getRes().getSuccess()) stepsWithError.add(step);
                    }

                    items.put(String.valueOf(sectionTitles.size() - 1), stepsWithError);
                }
            }

            if (syncReport.getArchSyncPhase() != null) {
                for (SyncStepContainer archivio : syncReport.getArchSyncPhase()) {
                    String description = archivio.getDescription();
                    String name = archivio.getName();
                    String groupName;
                    if (description != null && description.length() > 0) groupName = description;
                    else groupName = name;
                    sectionTitles.add(groupName);

                    ArrayList<SyncStep> stepsWithError = new ArrayList<>();
                    for (SyncStep step : archivio.getSteps()) {
                        if (step == null) continue;
                        if (step.getRes() == null) continue;

                        if (!step.getRes().getSuccess()) stepsWithError.add(step);
                    }

                    // The list is stored before the second loop fills it further, which works
                    // because the map holds this same list object. Failures come first, then
                    // warnings.
                    items.put(String.valueOf(sectionTitles.size() - 1), stepsWithError);

                    for (SyncStep step : archivio.getSteps()) {
                        if (step == null) continue;
                        if (step.getRes() == null) continue;

                        if (step.getRes().getSuccess()) {
                            // Successful steps count as warnings when some of their keys failed.
                            if (step.getRes().getNumChiaviConErrore() > 0) stepsWithError.add(step);
                        }
                    }
                }
            }

            // Post-phase groups, like pre-phase ones, collect failures only, with no warning pass.
            if (syncReport.getPostArchSyncPhase() != null) {
                for (SyncStepContainer allegato : syncReport.getPostArchSyncPhase()) {
                    String description = allegato.getDescription();
                    String name = allegato.getName();
                    String groupName;
                    if (description != null && description.length() > 0) groupName = description;
                    else groupName = name;
                    sectionTitles.add(groupName);

                    ArrayList<SyncStep> stepsWithError = new ArrayList<>();
                    for (SyncStep step : allegato.getSteps()) {
                        if (step == null) continue;
                        if (step.getRes() == null) continue;

                        if (!step.getRes().getSuccess()) stepsWithError.add(step);
                    }
                    items.put(String.valueOf(sectionTitles.size() - 1), stepsWithError);
                }
            }
        }

        this.listAdapter = new CustomExpandibleListAdapter(context, sectionTitles, items);

        this.listView.setAdapter(this.listAdapter);

        // Every group is opened after the adapter is set, because expandGroup needs the adapter's
        // groups to exist.
        for(int i=0; i < sectionTitles.size(); i++) this.listView.expandGroup(i);
    }

    public FrameLayout getLayout() {
        return layout;
    }

    public ExpandableListView getListView() {
        return listView;
    }

    public CustomExpandibleListAdapter getListAdapter() {
        return listAdapter;
    }

    /**
     * Children are looked up in items by group position as a string. Every title added to
     * sectionTitles also got a map entry under its position, so the lookup always finds a list.
     */
    private class CustomExpandibleListAdapter extends BaseExpandableListAdapter {

        private Context context;
        private ArrayList<String> sectionTitles;
        private HashMap<String, ArrayList<SyncStep>> items;

        public CustomExpandibleListAdapter(Context context, ArrayList<String> sectionTitles, HashMap<String, ArrayList<SyncStep>> items) {
            this.context = context;
            this.sectionTitles = sectionTitles;
            this.items = items;
        }

        @Override
        public int getGroupCount() {
            return this.sectionTitles.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The lookup key matches the string index used by the constructor.
            return this.items.get(String.valueOf(groupPosition)).size();
        }

        @Override
        public String getGroup(int groupPosition) {
            return this.sectionTitles.get(groupPosition);
        }

        @Override
        public SyncStep getChild(int groupPosition, int childPosition) {
            return this.items.get(String.valueOf(groupPosition)).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions, which is why hasStableIds reports false.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            LinearLayout sectionLayout;
            TextView sectionTitleTextView;

            // A convertView is assumed to come from this method and to carry a Holder tag.
            if (convertView == null) {

                sectionLayout = new LinearLayout(this.context);
                AbsListView.LayoutParams sectionLayoutLParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int marginSection = GlobalUtils.dp2px(this.context, SYNCREPORT_LEFT_MARGIN_SECTION_DP);
                sectionLayout.setPadding(marginSection, marginSection, marginSection, marginSection);
                sectionLayout.setLayoutParams(sectionLayoutLParams);
                sectionLayout.setOrientation(LinearLayout.VERTICAL);

                sectionTitleTextView = new TextView(this.context);
                int leftPaddingPx = GlobalUtils.dp2px(this.context, SYNCREPORT_SECTIONTITLE_LEFT_PADDING_DP);
                sectionTitleTextView.setPadding(leftPaddingPx, 0, 0, 0);
                sectionTitleTextView.setTextColor(this.context.getResources().getColor(R.color.colorMexalGreen2));

                sectionLayout.addView(sectionTitleTextView);

                Holder holder = new Holder();
                holder.hlayout = sectionLayout;
                holder.htextView = sectionTitleTextView;
                sectionLayout.setTag(holder);

            } else {
                Holder holder = (Holder) convertView.getTag();
                sectionLayout = holder.hlayout;
                sectionTitleTextView = holder.htextView;
            }

            String sectionTitle = getGroup(groupPosition);
            sectionTitleTextView.setText(sectionTitle);

            return sectionLayout;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            LinearLayout rowLayout;
            TextView nameTextView;
            TextView stateTextView;
            TextView succErrTextView;

            // The three child text views are added in the order name, result, message, while the
            // Holder stores the message view as htextView2 and the result view as htextView3.
            if (convertView == null) {

                rowLayout = new LinearLayout(this.context);
                AbsListView.LayoutParams rowLayoutLParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int marginStandard = GlobalUtils.dp2px(this.context, SYNCREPORT_LEFT_MARGIN_DP);
                rowLayout.setPadding(marginStandard, marginStandard, marginStandard, marginStandard);
                rowLayout.setLayoutParams(rowLayoutLParams);
                rowLayout.setOrientation(LinearLayout.VERTICAL);

                nameTextView = new TextView(this.context);
                nameTextView.setTextAppearance(this.context, SYNCREPORT_LABEL_TEXT_APPEARANCE);

                rowLayout.addView(nameTextView);

                succErrTextView = new TextView(this.context);
                succErrTextView.setTextAppearance(this.context, SYNCREPORT_VALUE_TEXT_APPEARANCE);

                rowLayout.addView(succErrTextView);

                stateTextView = new TextView(this.context);
                stateTextView.setTextAppearance(this.context, SYNCREPORT_VALUE_TEXT_APPEARANCE);

                rowLayout.addView(stateTextView);

                SyncReportView.Holder holder = new SyncReportView.Holder();
                holder.hlayout = rowLayout;
                holder.htextView = nameTextView;
                holder.htextView2 = stateTextView;
                holder.htextView3 = succErrTextView;
                rowLayout.setTag(holder);

            } else {
                SyncReportView.Holder holder = (SyncReportView.Holder) convertView.getTag();
                rowLayout = holder.hlayout;
                nameTextView = holder.htextView;
                stateTextView = holder.htextView2;
                succErrTextView = holder.htextView3;
            }

            SyncStep syncStep = getChild(groupPosition, childPosition);

            // The description is preferred over the name; when both are empty, a recycled row
            // keeps its previous text.
            if (syncStep.getDescription() != null && !syncStep.getDescription().equals("")) {
                nameTextView.setText(syncStep.getDescription());
            } else if (syncStep.getName() != null && !syncStep.getName().equals("")) {
                nameTextView.setText(syncStep.getName());
            }

            boolean hasError = false;
            boolean hasWarning = false;

            String errorOrWarningMessage = "";
            // A failed result is an error; a missing message is replaced by "Errore non
            // specificato".
            if(syncStep.getRes() != null && syncStep.getRes().getSuccess() == false) {
                hasError = true;
                if(syncStep.getRes().getErrorMessage() != null && syncStep.getRes().getErrorMessage().length() > 0) {
                    errorOrWarningMessage = syncStep.getRes().getErrorMessage();
                } else errorOrWarningMessage = "Errore non specificato";
            }

            // A successful result with failed keys is a warning whose message reports that count.
            if(syncStep.getRes() != null && syncStep.getRes().getSuccess() == true) {

                if(syncStep.getRes().getNumChiaviConErrore() > 0) {
                    hasWarning = true;
                    errorOrWarningMessage = "Numero record non sincronizzati: " + syncStep.getRes().getNumChiaviConErrore();
                }
            }

            if (syncStep.getRes() != null && syncStep.getRes().getSuccess()) {
                succErrTextView.setText("COMPLETATO");
                succErrTextView.setTextColor(Color.GREEN);
            } else {
                succErrTextView.setText("ERRORE");
                succErrTextView.setTextColor(Color.RED);
            }
            stateTextView.setText(errorOrWarningMessage);

            // A row with neither an error nor a warning hides all three views and shows only its
            // padding.
            if(!hasError && !hasWarning) {
                nameTextView.setVisibility(View.GONE);
                succErrTextView.setVisibility(View.GONE);
                stateTextView.setVisibility(View.GONE);
            } else {
                nameTextView.setVisibility(View.VISIBLE);
                succErrTextView.setVisibility(View.GONE);
                stateTextView.setVisibility(View.VISIBLE);
            }

            return rowLayout;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning true is what lets the ExpandableListView deliver child clicks to the
            // listener set in the constructor.
            return true;
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            // Reports non-empty even when there are no groups.
            return false;
        }

    }

}
