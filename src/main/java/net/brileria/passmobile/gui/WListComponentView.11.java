package net.brileria.passmobile.gui;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import net.brileria.passmobile.MxDBObject;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.global.GlobalSettings;
import net.brileria.passmobile.global.GlobalUtils;

public class WListComponentView implements MxRuntime.Prop {
    private ArrayList<String> _campiRigaDescList;
    private ArrayList<String> _campiRigaFmtVal;
    private ArrayList<String> _campiRigaLine;
    private ArrayList<String> _campiRigaImmagine;
    private ArrayList<Integer> _campiRigaLenCar;
    private boolean _isCartOutputEnabled = false;
    private boolean _isCartInputEnabled = false;

    FilterCategoryCollection _categoryFilters;
    LinearLayout headerTitleColumnLayout;

    private int _numField;
    private static Context context;
    private SQLiteCursor cursor;

    public class Riga {
        private boolean isSelected;
        private ArrayList<String> campiRiga;
        private long rowid;
        private String campoIcona;
        private boolean showIMEOrDialogTaglie;

        public Riga(final ArrayList<String> campiRiga) {
            this.campiRiga = campiRiga;
        }

        public ArrayList<String> getCampiRiga() {
            return this.campiRiga;
        }
    }

    public class ArcExtAdapter extends CommonAdapter {
        private SQLiteCursor cursor;
        private HashMap<String, MxDBObject> _propCampiArchivio = new HashMap<String, MxDBObject>();
        private HashMap<String, MxRuntime.ValVarStructList> _propCampiArchivioNative =
                new HashMap<String, MxRuntime.ValVarStructList>();
        private int _numRighe;

        public ArcExtAdapter(final Context context, final int resource, final List objects) {
            super(context, resource, objects);
        }

        private String getColumnNameFromSprixName(final String _arcName, final String sprixName) {
            final MxDBObject arcFieldProp = this._propCampiArchivio.get(sprixName);
            return (arcFieldProp != null) ? (String) arcFieldProp.getPropertyValue("NomeColonna") : null;
        }

        private String getColumnTypeFromSprixName(final String _arcName, final String sprixName) {
            final MxDBObject arcFieldProp = this._propCampiArchivio.get(sprixName);
            return (arcFieldProp != null) ? (String) arcFieldProp.getPropertyValue("TipoColonna") : null;
        }

        private int getColumnNumDecFromSprixName(final String _arcName, final String sprixName) {
            int i = -1;
            final MxDBObject arcFieldProp = this._propCampiArchivio.get(sprixName);
            if (arcFieldProp != null) {
                try {
                    i = Integer.parseInt((String) arcFieldProp.getPropertyValue("NumDecColonna"));
                } catch (Exception ex) {
                }
            }
            return i;
        }

        private int getColumnNumCarColonnaFromSprixName(final String _arcName, final String sprixName) {
            int i = -1;
            final MxDBObject arcFieldProp = this._propCampiArchivio.get(sprixName);
            if (arcFieldProp != null) {
                try {
                    i = Integer.parseInt((String) arcFieldProp.getPropertyValue("NumCarColonna"));
                } catch (Exception ex) {
                }
            }
            return i;
        }

        private String getColumnTipoSprixFromSprixName(final String _arcName, final String sprixName) {
            String s = null;
            final MxRuntime.ValVarStructList arcFieldProp = this._propCampiArchivioNative.get(sprixName);
            if (arcFieldProp != null) {
                try {
                    s = arcFieldProp.getString("TipoSprix");
                } catch (Exception ex) {
                }
            }
            return s;
        }

        private int getColumnNumCarPassFromSprixName(final String _arcName, final String sprixName) {
            int i = -1;
            final MxRuntime.ValVarStructList arcFieldProp = this._propCampiArchivioNative.get(sprixName);
            if (arcFieldProp != null) {
                try {
                    i = (int) arcFieldProp.getDouble("NumCarPass");
                } catch (Exception ex) {
                }
            }
            return i;
        }

        public void resetAdapter() {
            this.cursor = null;
            this._numRighe = 0;
        }
    }

    class RowLayoutWithBorder extends LinearLayout {
        int paddingDp = 1;
        int borderDp = 1;
        Paint paint;
        boolean _showBorder;
        Runnable _drawRunnable;

        public RowLayoutWithBorder(final Context context) {
            super(context);
            this.paint = new Paint();
            this._showBorder = false;
            this._drawRunnable = null;
            int padding = GlobalUtils.dp2px(context, this.paddingDp);
            if (padding % 2 == 1) {
                ++padding;
            }
            this.setPadding(padding, padding, padding, padding);
            this.setWillNotDraw(false);
        }

        public void showBorder(final boolean flag) {
            this._showBorder = flag;
        }

        public int getHighLightColor() {
            return this.getContext().getResources().getColor(net.brileria.passmobile.R.color.colorMexalGreen2);
        }

        public void setDrawRunnable(final Runnable drawRunnable) {
            this._drawRunnable = drawRunnable;
        }

        protected void onDrawDebug(final Canvas canvas) {
            if (this._showBorder) {
                this.setBackgroundColor(-256);
            } else {
                this.setBackgroundColor(-1);
            }
        }

        // Draws a highlight outline inside the row; the pending runnable runs once and is then cleared
        protected void onDraw(final Canvas canvas) {
            if (this._showBorder) {
                final Paint strokePaint = this.paint;
                final int highLightColor = this.getHighLightColor();
                strokePaint.setColor(highLightColor);
                strokePaint.setStyle(Paint.Style.STROKE);
                int border = GlobalUtils.dp2px(this.getContext(), this.borderDp);
                if (border % 2 == 1) {
                    ++border;
                }
                strokePaint.setStrokeWidth(border);
                final Rect r = canvas.getClipBounds();
                final int offsetBorder = border / 2;
                final Rect outline = new Rect(offsetBorder, offsetBorder, r.right - offsetBorder, r.bottom - offsetBorder);
                canvas.drawRect(outline, strokePaint);
                if (this._drawRunnable != null) {
                    this._drawRunnable.run();
                }
            }
            this._drawRunnable = null;
        }
    }

    public abstract class CommonAdapter extends ArrayAdapter<Riga> {

        boolean ADAPTER_NATIVE_NEWTHREAD;
        private OutputView columnTitleForIcon;
        private ArrayList<OutputView> columnTitles;
        public static final int MAX_CAR_IF_UNKNOWN = 20;
        private MxRuntime.ListExtension _listEstension;

        public CommonAdapter(final Context context, final int resource, final List objects) {
            super(context, resource, objects);
            this.ADAPTER_NATIVE_NEWTHREAD = false;
            this.columnTitles = new ArrayList<OutputView>();
            this.createColumnTitleRow();
        }

        public void setListExtension(final MxRuntime.ListExtension listExtension) {
            this._listEstension = listExtension;
            this.ADAPTER_NATIVE_NEWTHREAD = true;
        }

        public MxRuntime.ListExtension getListExtension() {
            return this._listEstension;
        }

        public OutputView getColumnTitleForIcon() {
            return this.columnTitleForIcon;
        }

        public ArrayList<OutputView> getColumnTitles() {
            return this.columnTitles;
        }

        public int getNumCampi() {
            return _numField;
        }

        private int getIndiceCampoFromDescrizioneCampo(final String descrizioneCampo) {
            int indiceCampo = -1;
            if (descrizioneCampo == null || descrizioneCampo.length() <= 0) {
                return indiceCampo;
            }
            int i = 0;
            for (final Object des : _campiRigaDescList) {
                if (descrizioneCampo.equals(des)) {
                    return indiceCampo = i;
                }
                ++i;
            }
            return indiceCampo;
        }

        public String getFormatCampoFromDescrizioneCampo(final String descrizioneCampo) {
            String format = "";
            final int indiceCampo = this.getIndiceCampoFromDescrizioneCampo(descrizioneCampo);
            if (indiceCampo != -1) {
                format = _campiRigaFmtVal.get(indiceCampo);
            }
            return format;
        }

        // Name of the companion column holding the accent-free copy of a string column
        private String _getColumnNameWithoutAccentsFromColumnName(final String columnName) {
            return columnName + "_STRCONV";
        }

        public String getColumnNameWithoutAccents(final MxDBObject campo) {
            final String nomeColonna = (String) campo.getPropertyValue("NomeColonna");
            String nomeColonnaWithoutAccents = nomeColonna;
            if (campo.getPropertyValue("TipoColonna").equals("STRINGA")) {
                nomeColonnaWithoutAccents = this._getColumnNameWithoutAccentsFromColumnName(nomeColonna);
            }
            return nomeColonnaWithoutAccents;
        }

        public boolean isFilterWithLikeSpecialCharacters(final String filter) {
            return filter.indexOf("_") != -1 || filter.indexOf("%") != -1 || filter.indexOf("'") != -1;
        }

        // Escapes LIKE wildcards with escapeChar and doubles single quotes
        public String getFilterWithEscape(final String filter, final char escapeChar) {
            final StringBuilder newFilter = new StringBuilder();
            for (int i = 0; i < filter.length(); ++i) {
                final char ch = filter.charAt(i);
                if (ch == escapeChar || ch == '_' || ch == '%') {
                    newFilter.append(escapeChar);
                    newFilter.append(ch);
                } else if (ch == '\'') {
                    newFilter.append("''");
                } else {
                    newFilter.append(ch);
                }
            }
            return newFilter.toString();
        }

        // Maps each text column name to the SQL expression used to compare it
        private HashMap getNomiColonnaFormattatiFromPropCampi(final HashMap propCampi,
                                                              final boolean usaCampiFormattati) {
            final Collection<MxDBObject> valuesPropCampi = (Collection<MxDBObject>) propCampi.values();
            final Iterator<MxDBObject> it = valuesPropCampi.iterator();
            final HashMap campiFormattati = new HashMap();
            while (it.hasNext()) {
                final MxDBObject campo = it.next();
                if (isCampoTestuale(campo)) {
                    final String tipoColonna = (String) campo.getPropertyValue("TipoColonna");
                    final String nomeColonna = (String) campo.getPropertyValue("NomeColonna");
                    if (tipoColonna.startsWith("NUMERO") && usaCampiFormattati) {
                        final String nomeColonnaFormattato = "REPLACE(" + nomeColonna + ",'.',',')";
                        campiFormattati.put(nomeColonna, nomeColonnaFormattato);
                    } else if (tipoColonna.equals("DATA") && usaCampiFormattati) {
                        final String nomeColonnaFormattato = "(SUBSTR(" + nomeColonna + ",7,2) || '/' || SUBSTR(" + nomeColonna + ",5,2) || '/' || SUBSTR(" + nomeColonna + ",1,4))";
                        campiFormattati.put(nomeColonna, nomeColonnaFormattato);
                    } else if (tipoColonna.equals("DATAORA") && usaCampiFormattati) {
                        final String nomeColonnaFormattato = nomeColonna;
                        campiFormattati.put(nomeColonna, nomeColonnaFormattato);
                    } else {
                        campiFormattati.put(nomeColonna, nomeColonna);
                    }
                }
            }
            return campiFormattati;
        }

        public String getFilterDBFromFilterCategory() {
            String filter = "";
            if (_categoryFilters != null) {
                filter = _categoryFilters.getFilterDB(true);
            }
            return filter;
        }

        public String getFilterDBFromFilterUser(String filter, final HashMap propCampi, final boolean isFullText, final boolean fromCategoryFilter) {

            boolean isFilterDB = true;
            String filterDB = "";
            if (filter != null && filter.length() > 0 && isFilterDB) {
                final char escapeChar = '\\';
                String filterToApply;
                boolean useEscapeChar;
                if (this.isFilterWithLikeSpecialCharacters(filter)) {
                    if (!fromCategoryFilter) {
                        filterToApply = this.getFilterWithEscape(filter, escapeChar);
                        useEscapeChar = true;
                    } else {
                        filterToApply = filter;
                        useEscapeChar = false;
                    }
                } else {
                    filterToApply = filter;
                    useEscapeChar = false;
                }
                final ArrayList filterWords = new ArrayList();
                if (isFullText) {
                    for (StringTokenizer filterTokenizer = new StringTokenizer(filterToApply); filterTokenizer.hasMoreTokens(); ) {
                        filterWords.add(filterTokenizer.nextToken());
                    }
                } else {
                    filterWords.add(filterToApply);
                }
                final Collection<MxDBObject> valuesPropCampi = (Collection<MxDBObject>) propCampi.values();
                final HashMap campiFormattati = this.getNomiColonnaFormattatiFromPropCampi(
                        propCampi, true);
                final String likePrefix = isFullText ? "'%" : "'";
                final ArrayList<String> filterLikes = new ArrayList();
                for (int i = 0; i < filterWords.size(); ++i) {
                    String filterWord = (String) filterWords.get(i);
                    filterWord = net.brileria.passmobile.MxRuntime.getRuntime().removeAccents(filterWord);
                    String filterLike = "";
                    final Iterator<MxDBObject> it = valuesPropCampi.iterator();
                    int j = 0;
                    while (it.hasNext()) {
                        ++j;
                        final MxDBObject campo = it.next();
                        if (isCampoTestuale(campo)) {
                            final String nomeColonna = (String) campo.getPropertyValue("NomeColonna");
                            final String tipoColonna = (String) campo.getPropertyValue("TipoColonna");
                            final String nomeColonnaWithoutAccents = this.getColumnNameWithoutAccents(campo);
                            if (filterLike.length() > 0) {
                                filterLike = filterLike + " OR ";
                            }
                            if (tipoColonna.equals("STRINGA")) {
                                if (filterWord.startsWith(" IN (")) {
                                    filterLike = filterLike + nomeColonnaWithoutAccents + filterWord;
                                } else {
                                    filterLike = filterLike + nomeColonnaWithoutAccents + " LIKE " + likePrefix + filterWord + "%'";
                                }
                            } else if (filterWord.startsWith(" IN (")) {
                                filterLike = filterLike + campiFormattati.get(nomeColonna) + filterWord;
                            } else {
                                filterLike = filterLike + campiFormattati.get(nomeColonna) + " LIKE " + likePrefix + filterWord + "%'";
                            }
                            if (useEscapeChar) {
                                filterLike = filterLike + " ESCAPE '" + escapeChar + "'";
                            }
                        }
                    }
                    filterLikes.add(filterLike);
                }
                String likeClause = "";
                for (int i = 0; i < filterLikes.size(); ++i) {
                    if (i == 0) {
                        likeClause = filterLikes.get(i).toString();
                    } else {
                        if (i == 1) {
                            likeClause = "(" + likeClause + ")";
                        }
                        likeClause = likeClause + " AND (" + filterLikes.get(i).toString() + ")";
                    }
                }
                filterDB = likeClause;
            }
            return filterDB;
        }

        public String getFilterDBFromRangeUser(String minValue, String maxValue, final HashMap propCampi) {

            boolean isFilterDB = true;
            String filterDB = "";
            if (minValue == null) {
                minValue = "";
            }
            if (maxValue == null) {
                maxValue = "";
            }
            if (isFilterDB) {
                final Collection<MxDBObject> valuesPropCampi = (Collection<MxDBObject>) propCampi.values();
                final HashMap campiFormattati = this.getNomiColonnaFormattatiFromPropCampi(propCampi, false);
                String filterRange = "";
                final Iterator<MxDBObject> it = valuesPropCampi.iterator();
                int j = 0;
                while (it.hasNext()) {
                    ++j;
                    final MxDBObject campo = it.next();
                    if (isCampoTestuale(campo)) {
                        final String nomeColonna = (String) campo.getPropertyValue("NomeColonna");
                        final String tipoColonna = (String) campo.getPropertyValue("TipoColonna");
                        this.getColumnNameWithoutAccents(campo);
                        if (tipoColonna.equals("NUMERO") || tipoColonna.equals("PROGR")) {
                            final String minValueDB = minValue.replace(".", "").replace(',', '.');
                            final String maxValueDB = maxValue.replace(".", "").replace(',', '.');
                            filterRange = this.getFilterDB((String) campiFormattati.get(nomeColonna), minValueDB, maxValueDB, false);
                        } else if (tipoColonna.equals("DATA") || tipoColonna.equals("DATAORA")) {
                            // dd/mm/yyyy -> yyyymmdd
                            String minValueDB = minValue;
                            if (!minValue.trim().isEmpty()) {
                                minValueDB = minValue.substring(6, 10) + minValue.substring(3, 5) + minValue.substring(0, 2);
                            }
                            String maxValueDB = maxValue;
                            if (!maxValue.trim().isEmpty()) {
                                maxValueDB = maxValue.substring(6, 10) + maxValue.substring(3, 5) + maxValue.substring(0, 2);
                            }
                            filterRange = this.getFilterDB((String) campiFormattati.get(nomeColonna), minValueDB, maxValueDB, true);
                        } else {
                            filterRange = this.getFilterDB((String) campiFormattati.get(nomeColonna), minValue, maxValue, false);
                        }
                    }
                }
                filterDB = filterRange;
            }
            return filterDB;
        }

        public String getFilterDB(final String nomeColonna, final String minValue, final String maxValue, final boolean isString) {
            String filterRange;
            if (minValue.trim().isEmpty() && maxValue.trim().isEmpty()) {
                filterRange = "";
            } else if (minValue.equals(maxValue)) {
                filterRange = nomeColonna + " = " + this.getSqlLiteral(minValue, isString);
            } else if (maxValue.trim().isEmpty()) {
                filterRange = nomeColonna + " >= " + this.getSqlLiteral(minValue, isString);
            } else if (minValue.trim().isEmpty()) {
                filterRange = nomeColonna + " <= " + this.getSqlLiteral(maxValue, isString);
            } else {
                filterRange = nomeColonna + " >= " + this.getSqlLiteral(minValue, isString) + " AND " + nomeColonna + " <= " + this.getSqlLiteral(maxValue, isString);
            }
            return filterRange;
        }

        // Numbers are written as they are, anything else as a quoted string literal
        private String getSqlLiteral(final String value, final boolean isString) {
            if (!isString && value.trim().matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?")) {
                return value;
            }
            return "'" + value.replace("'", "''") + "'";
        }

        public String getCampoPropLine(final int i) {
            return _campiRigaLine.get(i);
        }

        public int getCampoPropLenCar(final int i) {
            return _campiRigaLenCar.get(i);
        }

        public void createColumnTitleRow() {
            final FlowLayout flowLayout = new FlowLayout(WListComponentView.context);
            final OutputView titleColumnOutputViewForIcon = new OutputView();
            titleColumnOutputViewForIcon.init(flowLayout, "IMAGE");
            titleColumnOutputViewForIcon.setImage("");
            titleColumnOutputViewForIcon.show();
            this.columnTitleForIcon = titleColumnOutputViewForIcon;
            titleColumnOutputViewForIcon.setOutputObjectHeight(1);
            titleColumnOutputViewForIcon.getOutputLayout().setVisibility(View.GONE);
            for (int i = 0; i < this.getNumCampi(); ++i) {
                final OutputView titleColumnOutputView = new OutputView();
                boolean iscampoRigaImmagine = false;
                if (GlobalSettings.isCampoImmagineInLista && WListComponentView.this._campiRigaImmagine.size() >= this.getNumCampi() && WListComponentView.this._campiRigaImmagine.get(i).compareTo("S") == 0) {
                    iscampoRigaImmagine = true;
                }
                titleColumnOutputView.init(flowLayout, iscampoRigaImmagine);
                ((TextView) titleColumnOutputView.getLabelView()).setText(_campiRigaDescList.get(i));
                titleColumnOutputView.setOutputObjectHeight(1);
                titleColumnOutputView.show();
                if (GlobalSettings.colorDebugGuiMode) {
                    ((TextView) titleColumnOutputView.getLabelView()).setBackgroundColor(-256);
                }
                this.columnTitles.add(titleColumnOutputView);
            }
            WListComponentView.this.headerTitleColumnLayout.addView(flowLayout);
        }

        public boolean isCartOutputEnabled() {
            return _isCartOutputEnabled;
        }

        public boolean isCartInputEnabled() {
            return _isCartInputEnabled;
        }
    }
}
