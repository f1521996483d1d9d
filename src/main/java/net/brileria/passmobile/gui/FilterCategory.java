/*
 * Holds the filter state of one list column and converts it to and from filter text. A column of
 * type STRINGA or PATHFILE takes a free text filter, any other type a min/max range, and both
 * kinds can also carry a list of picked values. setFiltroFromFiltroCategoria parses stored filter
 * text into this state, getFilterValue and getFilterStringFromValues write it back out, and
 * controllaValoriSelezionatiInFiltro drops picked values that fall outside the range. The column
 * metadata in _propCampo is read on every type check, and saving is handed to the parent
 * ProprietaLista.
 */
package net.brileria.passmobile.gui;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.brileria.passmobile.MxDBObject;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.proprietaLista.FiltroCategoria;
import net.brileria.passmobile.proprietaLista.ProprietaLista;

public class FilterCategory{

    private static final String LOG_TAG = "PM_FilterCategory";

    private Object _value;

    private boolean _isFilterRange = false;
    
    //valori unici presenti all'interno della colonna
    private ArrayList<Object> _values = new ArrayList<>();

    //valori unici presenti all'interno della colonna filtrata
    private ArrayList<Object> _valuesFiltered = new ArrayList<>();

    //valori scelti per marcare i valori da filtrare
    private ArrayList<Object> _valuesSelected = new ArrayList<>();

    /**
     * Returns the live list, not a copy, as getValuesSelected does, so changes made by the caller
     * alter this filter directly.
     */
    public ArrayList<Object> get_valuesSelected() {
        return _valuesSelected;
    }

    private String _description;
    private MxDBObject _propCampo;
    private String _formatCampo;

    private ProprietaLista mProprietaListaPadre;

    public boolean is_isFilterRange() {
        return _isFilterRange;
    }


    /**
     * The range mode is fixed here from the column type and is assigned nowhere else, so
     * setFilterString and setFilterRange later reject the kind of filter that does not match it.
     */
    public FilterCategory(String description, MxDBObject propCampo, String formatCampo, ProprietaLista prop){
        _description = description;
        _propCampo = propCampo;
        _formatCampo = formatCampo;

        //il formato ricevuto non viene usato
        _formatCampo = "";

        // isString reads _propCampo, so that field must be assigned before this check, and the
        // column metadata must carry a TipoColonna property.
        if(isString()){
            _isFilterRange = false;
        }else{
            _isFilterRange = true;
        }
        mProprietaListaPadre = prop;
    }


    //controlla i valori selezionati secondo il filtro "più piccolo di", "più grande di" per date e numeri
    public void controllaValoriSelezionatiInFiltro() {
        // Runs only for range columns with at least one bound set; for text columns, or with both
        // bounds null, the selection is left unchanged.
        if (_isFilterRange) {
            if(_filterMaxValue != null || _filterMinValue != null){
                if (isNumber() || isDate()) {
                    double filtermax, filtermin, value = 0d;

                    // A missing or empty bound stays at the extreme double, so only the bound that
                    // was given restricts; for example min "10" with no max keeps 10 and 500 but
                    // drops 9,5.
                    filtermax = Double.MAX_VALUE;
                    filtermin = -Double.MAX_VALUE;

                    // Values to drop are gathered first and removed after the loop, so removals do
                    // not shift the indexes being walked.
                    List<String> arrayDaEliminare = new ArrayList<>();

                    if (isNumber()) {
                        if (_filterMaxValue != null && _filterMaxValue.compareTo("") != 0)
                            filtermax = getDoubleValue(_filterMaxValue);
                        if (_filterMinValue != null && _filterMinValue.compareTo("") != 0)
                            filtermin = getDoubleValue(_filterMinValue);
                    } else if (isDate()) {
                        // Date limits and date values both go through
                        // GlobalUtils.getDataYYYYMMDDFromDDMMYYYY before parsing, so they are
                        // compared in the same numeric form.
                        if (_filterMaxValue != null && _filterMaxValue.compareTo("") != 0)
                            filtermax = getDoubleValue(GlobalUtils.getDataYYYYMMDDFromDDMMYYYY(_filterMaxValue));
                        if (_filterMinValue != null && _filterMinValue.compareTo("") != 0)
                            filtermin = getDoubleValue(GlobalUtils.getDataYYYYMMDDFromDDMMYYYY(_filterMinValue));
                    }

                    for (int i = 0; i < _valuesSelected.size(); i++) {
                        if (isNumber())
                            value = getDoubleValue((String) _valuesSelected.get(i));
                        else if (isDate())
                            value = getDoubleValue(GlobalUtils.getDataYYYYMMDDFromDDMMYYYY((String) _valuesSelected.get(i)));

                        // Both bounds are inclusive: a value equal to a limit is kept.
                        if (value > filtermax || value < filtermin) {
                            arrayDaEliminare.add((String) _valuesSelected.get(i));
                        }
                    }
                    // remove(Object) drops the first equal entry, so each gathered copy removes
                    // one occurrence, duplicates included.
                    for (int i = 0; i < arrayDaEliminare.size(); i++) {
                        _valuesSelected.remove(arrayDaEliminare.get(i));
                    }

                }
            }
        }
    }

    private String _filterString;
    private String _filterMinValue;
    private String _filterMaxValue;

    //metodo che inizializza il filtro partendo dal filtro categoria della lista
    public void setFiltroFromFiltroCategoria(FiltroCategoria filtroCategoria){

        // These markers must match the ones in getFilterValue, which writes the text that is
        // parsed here.
        final String RANGE_SEPARATOR = " .. ";
        final String  START_SPECIAL_VALUE = ">=";
        final String  END_SPECIAL_VALUE = "<=";

        String categoriaScelta = filtroCategoria.getCategoriaScelta();

        // Picked values are appended to the current selection rather than replacing it. Example:
        // IN ("a","b""c") loses its prefix and brackets, is split on the quote-comma pair into "a
        // and "b""c", loses the outer quotes, and then each doubled quote becomes one, giving a
        // and b"c.
        if(categoriaScelta.trim().startsWith("IN (")){

            String[] array = categoriaScelta.trim()
                    .replace("IN (", "")
                    .replace("(", "")
                    .replace(")", "")
                    .trim()
                    .split("\",");

            for(int i=0; i<array.length; i++) {
                String valore = array[i];
                if (valore.startsWith("\""))
                    valore = valore.substring(1);
                // Only the last piece still carries its closing quote, because the split consumed
                // the quotes of all the others.
                if (i == array.length - 1 && valore.endsWith("\""))
                    valore = valore.substring(0, valore.length() - 1);
                this.setValueSelected(valore.replace("\"\"", "\""));
            }

        }else{
            // These are the two texts getFilterValue writes for an empty filter, one for text
            // columns and one for number or date columns. They must be caught before the
            // single-marker checks below, which would otherwise match them.
            if (categoriaScelta.trim().equals(START_SPECIAL_VALUE + END_SPECIAL_VALUE)
                    || categoriaScelta.trim().equals(START_SPECIAL_VALUE + RANGE_SEPARATOR + END_SPECIAL_VALUE)) {
                // marcatore di filtro vuoto: nessun valore da impostare
            } else if (categoriaScelta.contains(START_SPECIAL_VALUE)) {
                // For example ">=10" gives min "10" and an empty max, so only the lower bound
                // applies.
                _filterMinValue = categoriaScelta.replace(START_SPECIAL_VALUE, "");
                _filterMaxValue = "";
            }else{
                if (categoriaScelta.contains(END_SPECIAL_VALUE)) {
                    // For example "<=5" gives max "5" and an empty min.
                    _filterMaxValue = categoriaScelta.replace(END_SPECIAL_VALUE, "");
                    _filterMinValue = "";
                }else{
                    if (categoriaScelta.contains(RANGE_SEPARATOR)) {
                        // For "1 .. 5" the left part becomes the min and the right part the max,
                        // both trimmed.
                        String[] array = categoriaScelta.split(RANGE_SEPARATOR);
                        _filterMaxValue = array[1].trim();
                        _filterMinValue = array[0].trim();
                    }else{
                        // Any other text becomes the free string filter, whatever the column type.
                        _filterString = categoriaScelta;
                    }
                }

            }
        }

    }



    /**
     * Null or empty text counts as no bound; unlike isFilterEmpty, whitespace is not trimmed here.
     */
    public boolean isFilterMinValueEmpty() {
        return (_filterMinValue == null || _filterMinValue.compareTo("") == 0);
    }

    public boolean isFilterMaxValueEmpty() {
        return (_filterMaxValue == null || _filterMaxValue.compareTo("") == 0);
    }


    public ArrayList<Object> getValuesSelected() {
        return _valuesSelected;
    }

    /**
     * Trims a decimal-comma value for output: trailing zeros are removed only when a comma is
     * present, and then a trailing comma is removed. Examples: "12,500" gives "12,5", "12,000"
     * gives "12", and "100" stays "100".
     */
    public String getSelectedNumberValue(Integer ind) {
        String value = (String) _valuesSelected.get(ind);
        if (value.contains(",")) {
            while (value.substring(value.length() - 1).compareTo("0") == 0) {
                value = value.substring(0, value.length() - 1);
            }
        }
        if (value.substring(value.length() - 1).compareTo(",") == 0)
            value = value.substring(0, value.length() - 1);
        return value;
    }

    public String getDescription() {
        return _description;
    }

    public MxDBObject getPropCampo() {
        return _propCampo;
    }

    public String getFormatCampo() {
        return _formatCampo;
    }


    /**
     * Package-private; the parent list properties do the actual writing.
     */
    void SalvaFiltriJson(){
        mProprietaListaPadre.ScriviJson();
    }


    /**
     * Returns -1 when NumDecColonna is missing or is not an integer, because any cast or parse
     * failure is swallowed.
     */
    public int getNumDecCampo(){
        int i = -1;

        try{
            i =  Integer.parseInt((String) getPropCampo().getPropertyValue("NumDecColonna"));
        }catch (Exception e){};

        return i;
    }

    public String getTipoCampo(){
        return   (String) getPropCampo().getPropertyValue("TipoColonna");
    }


    /**
     * Builds an IN clause with every picked value quoted; for example 1,50 and 2 on a number
     * column give  IN ("1,5","2") . Range columns trim numbers with getSelectedNumberValue, and
     * text columns double any embedded quotes. With no picked values the result is the empty
     * string.
     */
    public String getFilterStringFromValues() {
        String filtroVeloce = "";
        if (_isFilterRange) {
            if (_valuesSelected.size() > 0) {
                filtroVeloce = " IN (";
                for (Integer i = 0; i < _valuesSelected.size(); i++) {
                    filtroVeloce += "\"" + getSelectedNumberValue(i) + "\",";
                }
                // Drops the comma after the last value.
                filtroVeloce = filtroVeloce.substring(0, filtroVeloce.length() - 1);
                filtroVeloce += ") ";
            }
        } else {
            if (_valuesSelected.size() > 0) {
                filtroVeloce = " IN (";
                for (Integer i = 0; i < _valuesSelected.size(); i++) {
                    filtroVeloce += "\"" + controllaValoreStringa((String) _valuesSelected.get(i)) + "\",";
                }
                filtroVeloce = filtroVeloce.substring(0, filtroVeloce.length() - 1);
                filtroVeloce += ") ";
            }
        }
        return filtroVeloce;
    }

    /**
     * Doubling quotes here matches the un-doubling done when setFiltroFromFiltroCategoria reads an
     * IN list.
     */
    private String controllaValoreStringa(String valore) {
        return  valore.replace("\"","\"\"");
    }

    /**
     * Picked values take precedence and are joined with commas, with quotes doubled. The free
     * string is used only when there are none, with "%" appended when isForUser is true.
     */
    public String getFilterString(Boolean isForUser) {
        String filtro = "";
        if (_valuesSelected.size() > 0) {
            for (Integer i = 0; i < _valuesSelected.size(); i++) {
                filtro += controllaValoreStringa((String) _valuesSelected.get(i));
                filtro += ",";
            }
            filtro = filtro.substring(0, filtro.length() - 1);
        } else {
            if (isForUser) {
                filtro = _filterString + "%";
            } else {
                filtro = _filterString;
            }
        }
        return filtro;
    }


    public String getFilterMinValue() {
        return getFilterMinValue(false);
    }

    public String getFilterMaxValue() {
        return getFilterMaxValue(false);
    }

    /**
     * With isForUser set, the raw bound is reformatted for display through getFilterValueForUser;
     * otherwise the stored text is returned as is, possibly null.
     */
    public String getFilterMinValue(boolean isForUser) {
        String minValue = _filterMinValue;
        if (isForUser) {
            minValue = getFilterValueForUser(minValue);
        }
        return minValue;
    }

    public String getFilterMaxValue(boolean isForUser) {
        String maxValue = _filterMaxValue;
        if (isForUser) {
            maxValue = getFilterValueForUser(maxValue);
        }
        return maxValue;
    }


    /**
     * Each of these three checks reads TipoColonna afresh. A type in none of the three lists makes
     * isString false, so the column is a range column, yet it is neither a number nor a date.
     */
    public boolean isString() {
        String marcFieldType = (String) getPropCampo().getPropertyValue("TipoColonna");
        return marcFieldType.equals("STRINGA") || marcFieldType.equals("PATHFILE");
    }

    public boolean isDate() {
        String marcFieldType = (String) getPropCampo().getPropertyValue("TipoColonna");
        return marcFieldType.equals("DATA") || marcFieldType.equals("DATAORA");
    }

    public boolean isNumber() {
        String marcFieldType = (String) getPropCampo().getPropertyValue("TipoColonna");
        return marcFieldType.equals("NUMERO") || marcFieldType.equals("PROGR");
    }

    public void setFilterString(String filterString) {
        // The reset runs before the mode check, so even a rejected call clears the previous string
        // and range; picked values are kept.
        resetFilter();
        if (_isFilterRange) {
            throw new RuntimeException("Filtro stringa non ammesso per filtro avanzato di tipo non stringa");
        }
        _filterString = filterString;
    }

    public void setFilterRange(String filterMinValue, String filterMaxValue) {
        Log.e(LOG_TAG,"Range filtro categoria: " + filterMinValue + " .. " + filterMaxValue);
        resetFilter();
        if (!_isFilterRange) {
            throw new RuntimeException("Filtro range non ammesso per filtro avanzato di tipo stringa");
        }
        _filterMinValue = filterMinValue;
        _filterMaxValue = filterMaxValue;
    }

    private void resetFilter() {
        _filterString = null;
        _filterMinValue = null;
        _filterMaxValue = null;
    }

    public boolean isFilterEmpty() {

        // Text made only of whitespace counts as empty here.
        return (_valuesSelected.size() <= 0) &&
                (_filterString == null || _filterString.trim().length() == 0) &&
                (_filterMinValue == null || _filterMinValue.trim().length() == 0) &&
                (_filterMaxValue == null || _filterMaxValue.trim().length() == 0);
    }


    /**
     * Duplicates are not checked, so the same value can be added twice.
     */
    public void setValueSelected(Object value) {
        _valuesSelected.add(value);
    }

    public void removeValueSelected(Object value) {
        // Removes only the first equal occurrence.
        if (_valuesSelected.contains(value)) {
            _valuesSelected.remove(value);
        }
    }

    private double getDoubleValue(String valore) {
        // Parses numbers written with dots for thousands and a decimal comma; for example
        // "1.234,5" becomes "1234.5", which gives 1234.5. Text that is not a number throws
        // NumberFormatException.
        return Double.parseDouble(valore.replace(".", "").replace(",", "."));
    }

    /**
     * Null or empty text is returned as is. On number columns, a whole value such as "1.000,0"
     * becomes the Long 1000 so it is formatted without decimals, a fractional value stays a
     * Double, and text that cannot be parsed falls back to the raw string. Other column types pass
     * the text straight to WListComponentView.getGuiStringFromArcFieldValue.
     */
    private String getFilterValueForUser(String stringValue) {
        String s;
        if (stringValue != null && stringValue.length() != 0) {
            String tipoCampo = getTipoCampo();
            int numDecCampo = getNumDecCampo();
            String formatCampo = getFormatCampo();
            if (isNumber()) {
                try {
                    Double doubleValue = getDoubleValue(stringValue);
                    Long longValue = Long.valueOf(doubleValue.longValue());
                    if (doubleValue.doubleValue() == longValue.longValue()) {
                        s = WListComponentView.getGuiStringFromArcFieldValue(longValue, tipoCampo, numDecCampo, formatCampo);
                    } else {
                        s = WListComponentView.getGuiStringFromArcFieldValue(doubleValue, tipoCampo, numDecCampo, formatCampo);
                    }
                } catch (Exception e) {
                    s = stringValue;
                }
            } else {
                s = WListComponentView.getGuiStringFromArcFieldValue(stringValue, tipoCampo, numDecCampo, formatCampo);
            }
        } else {
            s = stringValue;
        }
        return s;
    }

    public String getFilterValue() {
        return getFilterValue(false);
    }


    //ricostruisce il filtro con lo stesso formato di quello letto in setFiltroFromFiltroCategoria
    public String getFilterValue(boolean isForUser) {

        final String RANGE_SEPARATOR = " .. ";
        final String  START_SPECIAL_VALUE = ">=";
        final String  END_SPECIAL_VALUE = "<=";

        String specialValue;
        // Text columns produce only the value list or the free string, or the >=<= marker when the
        // filter is empty.
        if (!(isNumber() || isDate())) {
            if (isFilterEmpty()) {
                specialValue = START_SPECIAL_VALUE + END_SPECIAL_VALUE;
            } else {
                specialValue = getFilterString(isForUser);
            }
        } else if (_valuesSelected.size() > 0) {
            specialValue = getFilterString(isForUser);
        } else if (isFilterEmpty()) {
            specialValue = START_SPECIAL_VALUE + RANGE_SEPARATOR + END_SPECIAL_VALUE;
        } else if (getFilterMinValue(isForUser).compareTo("") != 0 && getFilterMaxValue(isForUser).compareTo("") == 0) {
            specialValue = START_SPECIAL_VALUE + getFilterMinValue(isForUser);
        } else if (getFilterMinValue(isForUser).compareTo("") == 0 && getFilterMaxValue(isForUser).compareTo("") != 0) {
            specialValue = END_SPECIAL_VALUE + getFilterMaxValue(isForUser);
        } else {
            specialValue = getFilterMinValue(isForUser) + RANGE_SEPARATOR + getFilterMaxValue(isForUser);
        }

        Log.e(LOG_TAG,"getFilterValue(): " + specialValue);

        return specialValue;
    }


}
