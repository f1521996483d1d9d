/*
 * Bridges Java and the native library "mxlib_mobile", which is loaded when the class initialises.
 * The class declares the native entry points and keeps a table of named script variables; each
 * entry records an id, a type, dimensions and get/set flags. A static block builds a name-to-id
 * map from the entries that can be read or written, and three static lookups search the table or
 * the map. Native init receives the names of three public methods, and each of them forwards to
 * the MxRuntime given to setRuntime. So setRuntime must come before any native call that can
 * trigger those methods. The remaining integer and string constants group variable ids,
 * instruction codes, status codes and sync modes.
 */
package net.brileria.passmobile;

import java.util.HashMap;

public class MxRuntimeNative
{
	/**
	 * Stays null until setRuntime is called, and all three forwarding methods at the end of the
	 * class dereference it without a check.
	 */
	private MxRuntime _runtime = null;
	private static final String LOG_TAG = "PM_MxRuntimeNative";
	
	/**
	 * OK and ETICHETTA_ESEGUITA are both 0, so a returned 0 cannot tell the two apart;
	 * MARC_NON_TROVATO is 1 and CAMPO_NON_GESTITO is 2.
	 */
	public static final int OK = 0;
	public static final int ETICHETTA_ESEGUITA = 0;
	public static final int CAMPO_NON_GESTITO = 2;
	public static final int MARC_NON_TROVATO = 1;
	
	/**
	 * Each entry pairs an id constant with its script-side name, and every name ending in "$" is
	 * TYPE_STRING while the rest are TYPE_DOUBLE. dim2 and dim3 are 0 in every entry. dim1 is -1
	 * on some entries, mostly those whose constant ends in _A, and 0 on the others. The id
	 * constants used here are compile-time constants, so Java inlines them and allows their use
	 * before the declarations further down.
	 */
	private static IVS ivs[] = new IVS[]
	{
		new IVS(MxRuntimeNative.IVS_WFTYPE_S,"_WFTYPE$",IVS.TYPE_STRING,0,0,0,true,false),
		new IVS(MxRuntimeNative.IVS_WFTITLE_S,"_WFTITLE$",IVS.TYPE_STRING,0,0,0,true,true),
		new IVS(MxRuntimeNative.IVS_WFOID,"_WFOID",IVS.TYPE_DOUBLE,0,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_ERRWF,"_ERRWF",IVS.TYPE_DOUBLE,0,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_ERRWF_S,"_ERRWF$",IVS.TYPE_STRING,0,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_WITYPE_S,"_WITYPE$",IVS.TYPE_STRING,0,0,0,true,false),
		new IVS(MxRuntimeNative.IVS_WIPARENTID,"_WIPARENTID",IVS.TYPE_DOUBLE,0,0,0,true,false),
		new IVS(MxRuntimeNative.IVS_WIVALUE_S,"_WIVALUE$",IVS.TYPE_STRING,0,0,0,true,true,true,true),
		new IVS(MxRuntimeNative.IVS_WIOID,"_WIOID",IVS.TYPE_DOUBLE,0,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_ERRWI,"_ERRWI",IVS.TYPE_DOUBLE,0,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_ERRWI_S,"_ERRWI$",IVS.TYPE_STRING,0,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_WLTYPE_S,"_WLTYPE$",IVS.TYPE_STRING,0,0,0,true,false),
		new IVS(MxRuntimeNative.IVS_WLPARENTID,"_WLPARENTID",IVS.TYPE_DOUBLE,0,0,0,true,false),
		new IVS(MxRuntimeNative.IVS_WLOID,"_WLOID",IVS.TYPE_DOUBLE,0,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_WLARCNAME_S,"_WLARCNAME$",IVS.TYPE_STRING,0,0,0,true,false),
		new IVS(MxRuntimeNative.IVS_WLTOTFLD,"_WLTOTFLD",IVS.TYPE_DOUBLE,0,0,0,true,false),
		new IVS(MxRuntimeNative.IVS_WLORDFLD,"_WLORDFLD",IVS.TYPE_DOUBLE,-1,0,0,true,false),
		new IVS(MxRuntimeNative.IVS_WLORDDR_S,"_WLORDDR$",IVS.TYPE_STRING,-1,0,0,true,false),
		new IVS(MxRuntimeNative.IVS_WLARCFLD_S_A,"_WLARCFLD$",IVS.TYPE_STRING,-1,0,0,true,false),
		new IVS(MxRuntimeNative.IVS_WLDESFLD_S_A,"_WLDESFLD$",IVS.TYPE_STRING,-1,0,0,true,false),
		new IVS(MxRuntimeNative.IVS_WLTOTROW,"_WLTOTROW",IVS.TYPE_DOUBLE,0,0,0,true,true),
		new IVS(MxRuntimeNative.IVS_WLVALFLD_S_A,"_WLVALFLD$",IVS.TYPE_STRING,-1,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_WLNUMROW,"_WLNUMROW",IVS.TYPE_DOUBLE,0,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_WLNMFLDEXT_S_A,MxRuntimeNative.IVS_WLNMFLDEXT_STRING,IVS.TYPE_STRING,-1,0,0,true,false),
		new IVS(MxRuntimeNative.IVS_WLTPFLDEXT_S_A,"_WLTPFLDEXT$",IVS.TYPE_STRING,-1,0,0,true,false),
		new IVS(MxRuntimeNative.IVS_ERRWL,"_ERRWL",IVS.TYPE_DOUBLE,0,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_ERRWL_S,"_ERRWL$",IVS.TYPE_STRING,0,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_WIICO_S,"_WIICO$",IVS.TYPE_STRING,0,0,0,true,true),
		new IVS(MxRuntimeNative.IVS_WIHINT_S,"_WIHINT$",IVS.TYPE_STRING,0,0,0,true,true),
		new IVS(MxRuntimeNative.IVS_WIDES_S,"_WIDES$",IVS.TYPE_STRING,0,0,0,true,true),
		new IVS(MxRuntimeNative.IVS_WIOUTONLY_S,"_WIOUTONLY$",IVS.TYPE_STRING,0,0,0,true,true,true,true),
		new IVS(MxRuntimeNative.IVS_WILISTID,"_WILISTID",IVS.TYPE_DOUBLE,0,0,0,true,true,true,true),
		new IVS(MxRuntimeNative.IVS_WILISTNFLD,"_WILISTNFLD",IVS.TYPE_DOUBLE,0,0,0,true,true,true,true),
		new IVS(MxRuntimeNative.IVS_WLTOTFLDEXT,"_WLTOTFLDEXT",IVS.TYPE_DOUBLE,0,0,0,true,false),
		new IVS(MxRuntimeNative.IVS_WDTYPE_S,"_WDTYPE$",IVS.TYPE_STRING,0,0,0,true,false),
		new IVS(MxRuntimeNative.IVS_WDTITLE_S,"_WDTITLE$",IVS.TYPE_STRING,0,0,0,true,true),
		new IVS(MxRuntimeNative.IVS_WDOID,"_WDOID",IVS.TYPE_DOUBLE,0,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_ERRWD,"_ERRWD",IVS.TYPE_DOUBLE,0,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_ERRWD_S,"_ERRWD$",IVS.TYPE_STRING,0,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_WDPARENTID,"_WDPARENTID",IVS.TYPE_DOUBLE,0,0,0,true,false),
		new IVS(MxRuntimeNative.IVS_WDPARENTZN_S,"_WDPARENTZN$",IVS.TYPE_STRING,0,0,0,true,false),
		new IVS(MxRuntimeNative.IVS_WDMESSAGE_S,"_WDMESSAGE$",IVS.TYPE_STRING,0,0,0,true,true),
		new IVS(MxRuntimeNative.IVS_WFHDRTXT_S,"_WFHDRTXT$",IVS.TYPE_STRING,0,0,0,true,true),
		new IVS(MxRuntimeNative.IVS_WFFTRTXT_S,"_WFFTRTXT$",IVS.TYPE_STRING,0,0,0,true,true),

		new IVS(MxRuntimeNative.IVS_WILENCAR,"_WILENCAR",IVS.TYPE_DOUBLE,0,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_WILINE_S,"_WILINE$",IVS.TYPE_STRING,0,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_WLLENCARFLD_A,"_WLLENCARFLD",IVS.TYPE_DOUBLE,-1,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_WLLINEFLD_S_A,"_WLLINEFLD$",IVS.TYPE_STRING,-1,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_WIMAXCAR,"_WIMAXCAR",IVS.TYPE_DOUBLE,0,0,0,true,true),
		new IVS(MxRuntimeNative.IVS_WLROWICO_S,"_WLROWICO$",IVS.TYPE_STRING,0,0,0,false,false),

		new IVS(MxRuntimeNative.IVS_WIARQTATAB_S,"_WIARQTATAB$",IVS.TYPE_STRING,0,0,0,true,true),
		new IVS(MxRuntimeNative.IVS_WINOTEMPTY_S,"_WINOTEMPTY$",IVS.TYPE_STRING,0,0,0,true,true,false,false),

		new IVS(MxRuntimeNative.IVS_WLPOSICO_S,"_WLPOSICO$",IVS.TYPE_STRING,0,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_WLDIMICO,"_WLDIMICO",IVS.TYPE_DOUBLE,0,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_WLNELRIGA,"_WLNELRIGA",IVS.TYPE_DOUBLE,0,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_WCCOD_S,"_WCCOD$",IVS.TYPE_STRING,0,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_WCVERS_S,"_WCVERS$",IVS.TYPE_STRING,0,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_WCVERSPRE_S,"_WCVERSPRE$",IVS.TYPE_STRING,0,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_WCTYPEOP_S_A,"_WCTYPEOP$",IVS.TYPE_STRING,-1,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_WCTYPEKEY_S_A,"_WCTYPEKEY$",IVS.TYPE_STRING,-1,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_WCKEY_S_A,"_WCKEY$",IVS.TYPE_STRING,-1,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_WCKEYNEW_S_A,"_WCKEYNEW$",IVS.TYPE_STRING,-1,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_ERRWC_S_A,"_ERRWC$",IVS.TYPE_STRING,0,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_WCNUM,"_WCNUM",IVS.TYPE_DOUBLE,0,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_WCARCH_S_A,"_WCARCH$",IVS.TYPE_STRING,-1,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_WCARCHIMP_S_A,"_WCARCHIMP$",IVS.TYPE_STRING,-1,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_WCBTNVALUE_S,"_WCBTNVALUE$",IVS.TYPE_STRING,0,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_WCOPENMENU_S,"_WCOPENMENU$",IVS.TYPE_STRING,0,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_ERRSN_S,"_ERRSN$",IVS.TYPE_STRING,0,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_SNFILEDOC_S,"_SNFILEDOC$",IVS.TYPE_STRING,0,0,0,false,false),
		new IVS(MxRuntimeNative.IVS_SNCLASS,"_SNCLASS",IVS.TYPE_DOUBLE,0,0,0,false,false),
	};

	/**
	 * Holds name to boxed id for the table entries whose get or set flag is true, and only the
	 * static block fills it. It is a raw HashMap, so the Integer cast in getVarStruSprixIdFromName
	 * is the only place where the value type is checked.
	 */
	public static HashMap _varStruSprixNames = new HashMap();
	
	/**
	 * One row of the variable table. The first two flags decide whether the name goes into
	 * _varStruSprixNames, and the two collage flags stay false unless the ten-argument constructor
	 * sets them.
	 */
	public static class IVS
	{
		public static final int TYPE_STRING = 1;
		public static final int TYPE_DOUBLE = 2;
		
		/**
		 * Matched against the arguments of getVarStruSprixNameFromId, and stored as the map value.
		 */
		public int id;
		/**
		 * Matched with a case-sensitive equals by getVarStruSprixFromName, and used as the map
		 * key.
		 */
		public String name;
		public int type;
		public int dim1;
		public int dim2;
		public int dim3;
		/**
		 * If either this flag or isSetEnabled is true, the static block adds the name to
		 * _varStruSprixNames; if both are false, only the linear lookups can find the entry.
		 */
		public boolean isGetEnabled;
		public boolean isSetEnabled;
		/**
		 * Set true only on the table entries built with the ten-argument constructor and true
		 * arguments; the eight-argument constructor leaves both flags false.
		 */
		public boolean isSetEnabledInCollageOnSprixObject;
		public boolean isSetEnabledInCollageInShowFormOnSprixObject;
		/**
		 * This is a non-static inner class, so each instance needs an enclosing IVS. isEnabled
		 * does not read category.
		 */
		public class IVSPermission
		{
			public int category;
			public int type;
			public String[] subTypes;
			/**
			 * Returns true only when type equals typeToCheck and, if a non-empty subtype is given,
			 * that subtype is one of subTypes. Example with type 3 and subTypes {"A","B"}: (3,"B")
			 * gives true, (3,"C") gives false, (3,null) and (3,"") give true, and (4,"A") gives
			 * false before the subtype loop runs.
			 */
			public boolean isEnabled(int typeToCheck, String subTypeToCheck)
			{
				boolean result = true;
				result = result && type==typeToCheck;
				if(result)
				{
					// A null or empty subtype skips the membership test entirely, so only the type
					// has to match.
					if(subTypeToCheck!=null && subTypeToCheck.length()>0)
					{
						boolean ok=false;
						// subTypes must be set whenever a non-empty subtype is checked, because
						// the loop reads its length. The break stops at the first equal element,
						// so duplicate elements do not change the result.
						for(int j=0; j<subTypes.length; j++)
						{
							String subType = subTypes[j];
							if(subType.equals(subTypeToCheck))
							{
								ok = true;
								break; 
							}
						}
						result = result && ok;
					} else {
						result = result && true;
					}
				}
				return result;
			}
		};
		/**
		 * Neither constructor assigns these two fields, so they start null.
		 */
		public IVSPermission isGetEnabledCollage;
		public IVSPermission isSetEnabledCollage;
		/**
		 * Delegates with both collage flags false, which gives the same result as passing false,
		 * false to the ten-argument form.
		 */
		public IVS(int id, String name, int type, int dim1, int dim2, int dim3, boolean isGetEnabled, boolean isSetEnabled)
		{
			this(id,name,type,dim1,dim2,dim3,isGetEnabled,isSetEnabled,false,false);
		}
		/**
		 * Copies every argument into its field and does nothing else; it performs no validation
		 * and takes no defensive copies.
		 */
		public IVS(int id, String name, int type, int dim1, int dim2, int dim3, boolean isGetEnabled, boolean isSetEnabled, boolean isSetEnabledInCollage, boolean isSetEnabledInCollageInShowForm)
		{
			this.id = id;
			this.name = name;
			this.type = type;
			this.dim1 = dim1;
			this.dim2 = dim2;
			this.dim3 = dim3;
			this.isGetEnabled = isGetEnabled;
			this.isSetEnabled = isSetEnabled;
			this.isSetEnabledInCollageOnSprixObject = isSetEnabledInCollage;
			this.isSetEnabledInCollageInShowFormOnSprixObject = isSetEnabledInCollageInShowForm;
		}
	}
	
	/**
	 * Scans the table in order and returns the first entry whose name equals the argument exactly,
	 * or null. Unlike the map lookup, it also finds entries with both flags false: "_WFOID"
	 * returns its IVS here, but getVarStruSprixIdFromName("_WFOID") returns -1. A null argument
	 * returns null, because equals(null) is false on every stored name.
	 */
	public static IVS getVarStruSprixFromName(String name)
	{
		IVS ivs_i = null;
		for(int i=0; i<ivs.length; i++)
		{
			ivs_i = ivs[i];
			if(ivs_i.name.equals(name))
			{
				return ivs_i;
			}
		}
		return null;
	}
	
	/**
	 * Looks the name up in the map, so it returns -1 for any name that is missing or whose entry
	 * has both flags false. Example: "_WFTYPE$" maps to 1867, while "_ERRWF" gives -1.
	 */
	public static int getVarStruSprixIdFromName(String name)
	{
		Object o = _varStruSprixNames.get(name);
		if(o!=null)
		{
			// The cast holds because the static block stores only boxed int ids in this map.
			return ((Integer)o).intValue();
		}
		return -1;
	}
	
	/**
	 * Scans the table for the first entry with this id and returns its name, or null. It returns
	 * null for every id constant that is declared in this class but absent from the table, such as
	 * IVS_MMSER.
	 */
	public static String getVarStruSprixNameFromId(int id)
	{
		IVS ivs_i = null;
		for(int i=0; i<ivs.length; i++)
		{
			ivs_i = ivs[i];
			if(ivs_i.id==id)
			{
				return ivs_i.name;
			}
		}
		return null;
	}
	
	/**
	 * The value 0 marks a handle as not valid.
	 */
	public static final int HANDLE_NOT_VALID = 0;

	/**
	 * Must be called before native code can reach the forwarding methods, or they throw
	 * NullPointerException on the null _runtime.
	 */
	public void setRuntime(MxRuntime rt)
	{
		_runtime = rt;
	}

	/**
	 * Runs once, at class initialisation. It depends on ivs and _varStruSprixNames being declared
	 * earlier in the file, because static initialisers run in textual order.
	 */
	static
	{
		// Loading the library comes first. If it cannot be found, the UnsatisfiedLinkError aborts
		// class initialisation, and any later use of the class then fails with
		// NoClassDefFoundError.
		System.loadLibrary("mxlib_mobile");
		for(int i=0; i<ivs.length; i++)
		{
			IVS ivs_i = ivs[i];
			// Only entries that can be read or written are exposed by name. Entries with both
			// flags false, such as the _ERR* doubles and the _WFOID, _WIOID, _WLOID and _WDOID
			// ids, stay out of the map.
			if(ivs_i.isGetEnabled || ivs_i.isSetEnabled)
			{
				// put overwrites an existing key, so if two entries shared a name the map would
				// keep the later id, while getVarStruSprixFromName would still return the earlier
				// entry.
				_varStruSprixNames.put(ivs_i.name,ivs_i.id);
			}
		}
	}
	
	/**
	 * This is a native call, so it only works after the static block has loaded the library; the
	 * same holds for every other native method in the class.
	 */
	public native String getABI();
	public native long getModuloErrore(long lpm);
	
	/**
	 * Declared as a named constant because the table refers to it instead of a literal. Being a
	 * compile-time constant, it is already available when the static table is built above.
	 */
	public static final String IVS_WLNMFLDEXT_STRING="_WLNMFLDEXT$";
	
	/**
	 * These ids are the ones the table above uses. They are not contiguous or sorted; for example,
	 * IVS_WIICO_S sits among far smaller neighbours, so no range check can replace a table lookup.
	 */
	public static final int IVS_WFTYPE_S = 1867;
	public static final int IVS_WFTITLE_S = 1868;
	public static final int IVS_WFOID = 1869;
	public static final int IVS_ERRWF = 1870;
	public static final int IVS_ERRWF_S = 1871;
	public static final int IVS_WITYPE_S = 1872;
	public static final int IVS_WIPARENTID = 1873;
	public static final int IVS_WIVALUE_S = 1874;
	public static final int IVS_WIOID = 1875;
	public static final int IVS_ERRWI = 1876;
	public static final int IVS_ERRWI_S = 1877;
	public static final int IVS_WLTYPE_S = 1878;
	public static final int IVS_WLPARENTID = 1879;
	public static final int IVS_WLOID = 1880;
	public static final int IVS_WLARCNAME_S = 1881;
	public static final int IVS_WLTOTFLD = 1882;
	public static final int IVS_WLORDFLD = 1883;
	public static final int IVS_WLORDDR_S = 1884;
	public static final int IVS_WLARCFLD_S_A = 1885;
	public static final int IVS_WLDESFLD_S_A = 1886;
	public static final int IVS_WLTOTROW = 1887;
	public static final int IVS_WLVALFLD_S_A = 1888;
	public static final int IVS_WLNUMROW = 1889;
	public static final int IVS_WLNMFLDEXT_S_A = 1890;
	public static final int IVS_WLTPFLDEXT_S_A = 1891;
	public static final int IVS_ERRWL = 1892;
	public static final int IVS_ERRWL_S = 1893;
	public static final int IVS_WIICO_S = 2155;
	public static final int IVS_WIHINT_S = 1983;
	public static final int IVS_WIDES_S = 1984;
	public static final int IVS_WIOUTONLY_S = 1985;
	public static final int IVS_WILISTID = 1986;
	public static final int IVS_WILISTNFLD = 1987;
	public static final int IVS_WLTOTFLDEXT=2024;
	public static final int IVS_WDTYPE_S = 2068;
	public static final int IVS_WDTITLE_S = 2069;
	public static final int IVS_WDOID = 2070;
	public static final int IVS_ERRWD = 2071;
	public static final int IVS_ERRWD_S = 2072;
	public static final int IVS_WDPARENTID = 2073;
	public static final int IVS_WDPARENTZN_S = 2074;
	public static final int IVS_WDMESSAGE_S = 2075;
	public static final int IVS_WFHDRTXT_S = 2076;
	public static final int IVS_WFFTRTXT_S = 2077;

	public static final int IVS_WILENCAR = 2081;
	public static final int IVS_WILINE_S = 2082;
	public static final int IVS_WLLENCARFLD_A = 2083;
	public static final int IVS_WLLINEFLD_S_A = 2084;
	public static final int IVS_WIMAXCAR = 2839;
	public static final int IVS_WLROWICO_S = 2149;

	public static final int IVS_WIARQTATAB_S = 2253;
	public static final int IVS_WINOTEMPTY_S = 2662;

	public static final int IVS_WLPOSICO_S = 2845;
	public static final int IVS_WLDIMICO = 2846;
	public static final int IVS_WLNELRIGA = 2847;
	public static final int IVS_WCCOD_S = 2858;
	public static final int IVS_WCVERS_S = 2859;
	public static final int IVS_WCVERSPRE_S = 2860;
	public static final int IVS_WCTYPEOP_S_A = 2861;
	public static final int IVS_WCTYPEKEY_S_A = 2862;
	public static final int IVS_WCKEY_S_A = 2863;
	public static final int IVS_WCKEYNEW_S_A = 2864;
	public static final int IVS_ERRWC_S_A = 2865;
	public static final int IVS_WCNUM = 2866;
	public static final int IVS_WCARCH_S_A = 2867;
	public static final int IVS_WCARCHIMP_S_A = 2868;
	public static final int IVS_WCBTNVALUE_S = 2869;
	public static final int IVS_WCOPENMENU_S = 2870;
	public static final int IVS_SNCLASS=2938;
	public static final int IVS_SNFILEDOC_S=2937;
	public static final int IVS_ERRSN_S=2936;
	
	/**
	 * Instruction codes are a separate numeric space from the variable ids, and the two can share
	 * values: ISTR_VISUALIZZAFILE and IVS_MMSER are both 231. A single map keyed only by number
	 * would mix them.
	 */
	public static final int ISTR_ITERARC = 256;
	public static final int ISTR_PRINT = 48;
	public static final int ISTR_VIMSG = 63;
	public static final int ISTR_BEEP = 7;
	public static final int ISTR_SRVSYNCDOC = 273;
	public static final int ISTR_ACQUISISCIFILE = 288;
	public static final int ISTR_GETSIGN = 377;
	public static final int ISTR_GEOMAPPA = 286;
	public static final int ISTR_GRAFICI = 292;
	public static final int ISTR_VISUALIZZAFILE = 231;
	public static final int ISTR_WCREATEFORM = 236;
	public static final int ISTR_WSHOWFORM = 237;
	public static final int ISTR_WCREATELIST = 239;
	public static final int ISTR_WCREATEINPUT = 238;
	public static final int ISTR_WCREATE = 246;
	public static final int ISTR_WCALL = 247;
	public static final int ISTR_WGET = 244;
	public static final int ISTR_WSET = 245;
	public static final int ISTR_SRVCALL = 281;
	public static final int ISTR_WCREATEDIALOG = 269;
	public static final int ISTR_WSHOWDIALOG = 270;
	public static final int ISTR_WGETOID = 271;
	public static final int ISTR_WPRTFORMOPT = 370;
	
	/**
	 * None of the IVS constants from here down appear in the table, so getVarStruSprixNameFromId
	 * returns null for them and _varStruSprixNames does not contain them.
	 */
	public static final int IVS_MMSER = 231;
	public static final int IVS_MMNUM = 232;
	public static final int IVS_MMDAT_S = 233;
	public static final int IVS_MMCLI_S = 242;
	public static final int IVS_MMSIG_S = 230;
	
	public static final int IVS_WOID = 1927;
	public static final int IVS_WOPNAME_S = 1914;
	public static final int IVS_WOPIND1 = 1915;
	public static final int IVS_WOPIND2 = 1916;
	public static final int IVS_WOPIND3 = 1917;
	public static final int IVS_WOPVAL = 1918;
	public static final int IVS_WOPVAL_S = 1919;
	public static final int IVS_WOPVAL1_S_A = 1923;
	public static final int IVS_WOPVAL2_S_A = 1925;
	public static final int IVS_WOPVAL1_A = 1924;
	public static final int IVS_WOPVAL2_A = 1926;
	public static final int IVS_ERRWOP = 1920;
	public static final int IVS_ERRWOP_S = 1921;
	public static final int IVS_ERRWO = 1928;
	public static final int IVS_ERRWO_S = 1929;
	
	public static final int IVS_SSDNUMDOC = 2088;
	public static final int IVS_SSDOPER = 2089;
	public static final int IVS_SSDFILESTP_S = 2132;
	public static final int IVS_SSDTPSTP_S = 2152;
	public static final int IVS_ERRSSD = 2130;
	public static final int IVS_ERRSSD_S = 2131;
	
	public static final int IVS_WPWIDTH_S = 2841;
	public static final int IVS_WPHEIGHT_S = 2840;
	public static final int IVS_WPDMFONT_S = 2842;
	
	public static final int IVS_WIBARCODE_S_A = 2661;
	public static final int IVS_WIBARNUM = 2660;
	
	public static final int IVS_GPSDATA_S = 2782;
	public static final int IVS_GPSORA_S = 2783;
	public static final int IVS_GPSAZIENDA_S = 2784;
	public static final int IVS_GPSUTENTE_S = 2785;
	public static final int IVS_GPSIDDISP_S = 2786;
	public static final int IVS_GPSNMDISP_S = 2787;
	public static final int IVS_GPSDISP_S = 2788;
	public static final int IVS_GPSLAT_S = 2789;
	public static final int IVS_GPSLONG_S = 2790;
	public static final int IVS_GPSIND_S = 2791;
	public static final int IVS_GPSLOC_S = 2792;
	public static final int IVS_GPSIDU_S = 2793;
	public static final int IVS_GPSNUM = 2795;
	public static final int IVS_GPSPROGR = 2794;
	public static final int IVS_GPSAPP_S = 2837;
	public static final int IVS_GPSIDAPP_S = 2838;
	public static final int IVS_ERRGPS_S = 2796;
	
	public static final int IVS_ERRWP = 2844;
	public static final int IVS_ERRWP_S = 2843;
	
	public static final int IVS_WICHKEMPTY_S = 2663;
	
	public static final int IVS_GRF_TIPO_S_A = 2158;
	public static final int IVS_GRF_DESGRAF_S_A = 2157;
	public static final int IVS_GRF_MAXVALSERIE_A = 2159;
	public static final int IVS_GRF_DESSER_S_A = 2160;
	public static final int IVS_GRF_COLORESER_S_A = 2161;
	public static final int IVS_GRF_DESVAL_S_A = 2162;
	public static final int IVS_GRF_COLOREVAL_S_A = 2163;
	public static final int IVS_GRF_VAL_A = 2164;
	public static final int IVS_GRF_VALMIN_A = 2165;
	public static final int IVS_GRF_VALMAX_A = 2166;
	public static final int IVS_GRF_VALX_A = 2167;
	public static final int IVS_GRF_VALZ_A = 2168;
	public static final int IVS_GRF_COLONNELAYOUT = 2169;
	public static final int IVS_GRF_MINVALSERIE_A = 2170;
	public static final int IVS_GRF_ERR_S = 2171;
	public static final int IVS_GRF_SIMBOLVAL_S_A = 2172;
	public static final int IVS_GRF_TIPORAGGR_S_A = 2173;
	public static final int IVS_GRF_ANIMAZION_S_A = 2174;
	public static final int IVS_GRF_INTERCOLO_S_A = 2176;
	public static final int IVS_GRF_TIPOLAYOUT_S = 2175;
	public static final int IVS_GRF_INTERINIZIO_A = 2177;
	public static final int IVS_GRF_INTERFINE_A = 2178;
	public static final int IVS_GRF_NUMDEC_A = 2180;
	public static final int IVS_WIARARTNUM = 2254;
	public static final int IVS_WIARART_S_A = 2255;
	public static final int IVS_WIARQTA_A = 2256;
	public static final int IVS_WIARTAGTAB_A = 2257;
	public static final int IVS_WIARTAG_A = 2258;
	public static final int IVS_WIARTAGXL_A = 2259;
	public static final int IVS_WIARATC_S_A = 2260;
	public static final int IVS_WIARERRATC_S_A = 2261;
	public static final int IVS_WIARCOL_A = 2262;
	
	public static final int IVS_WLARTAGTAB_A = 2275;
	public static final int IVS_WLARART_S_A = 2273;
	public static final int IVS_WLARQTA_A = 2274;
	public static final int IVS_WLARTAG_A = 2276;
	public static final int IVS_WLARTAGXL_A = 2277;
	public static final int IVS_WLARCOL_A = 2278;
	public static final int IVS_WLARPRZ_A = 2279;
	public static final int IVS_WLARSCO_S_A = 2281;
	public static final int IVS_WLARPRZFMT_S = 2280;
	public static final int IVS_WLARIMPVAL_A = 2283;
	public static final int IVS_WLARIMPDES_S = 2284;
	public static final int IVS_WLARPRZNFLD_A = 2285;
	public static final int IVS_WLARARTIND_A = 2271;
	public static final int IVS_WLARARTNUM = 2272;
	public static final int IVS_WLARPRO_A = 2293;
	
	public static final int IVS_ACQFILE_S = 2151;
	public static final int IVS_ERRFILE_S = 1050;
	public static final int IVS_ERRIA = 2014;
	public static final int IVS_ERRIA_S = 2015;
	public static final int IVS_ERRSRV = 2090;
	public static final int IVS_ERRSRV_S = 2091;
	
	public static final int IVS_SNTYPEOP_S = 2945;
	public static final int IVS_SNFORMID = 2946;
	public static final int IVS_SNVIEWDOC_S = 2947;
	public static final int IVS_SNFILESIGN_S = 2948;
	
	public static final int IVS_WICLEARFLD_S = 3070;
	public static final int IVS_WLCARTADD_S = 3069;
	
	public static final int IVS_WFPCFMSG_S = 2156;
	public static final int IVS_WIBARTYPE_S = 2667;
	public static final int IVS_WIUSERFMT_S = 2308;
	public static final int IVS_WFPCFEVT = 2309;
	public static final int IVS_WFMSGTXT_S = 2310;
	public static final int IVS_WIINSPOS_S = 2286;
	public static final int IVS_WIINSRIFID = 2287;
	public static final int IVS_WLUSERORD_S = 2200;
	public static final int IVS_WLUSERFLT_S = 2201;
	public static final int IVS_WLTPFLD_S_A = 2199;
	public static final int IVS_WLFMTFLD_S_A = 2154;
	public static final int IVS_WFPARENTID = 1930;
	public static final int IVS_WFPARENTZN_S = 1931;
	public static final int IVS_WIPARENTZN_S = 1932;
	public static final int IVS_WLPARENTZN_S = 1933;
	public static final int IVS_WIIMGH_S = 2998;
	public static final int IVS_WLHIDEFLD_S_A = 2997;
	public static final int IVS_WLICOFLD_S_A = 2579;
	public static final int IVS_WLICOFLG_S_A = 2578;
	public static final int IVS_WLVALICO_S = 2153;
	public static final int IVS_WLVLFLDEXT_S_A = 2025;
	
	/**
	 * Eight consecutive codes from 0 to 7; any new code needs a value outside this range to stay
	 * distinct.
	 */
	public static final int TAB_EXT_STATO_TOT_REC = 0;
	public static final int TAB_EXT_STATO_REC_FETCH = 1;
	public static final int TAB_EXT_STATO_REC_WRITTEN = 2;
	public static final int TAB_EXT_STATO_ELAB_DONE = 3;
	public static final int TAB_EXT_STATO_ELAB_STOPPED = 4;
	public static final int TAB_EXT_STOP_TO_STOP = 5;
	public static final int TAB_EXT_STATO_RET_ERR = 6;
	public static final int TAB_EXT_STR_ERR = 7;
	
	/**
	 * Sync kinds numbered 1 to 3.
	 */
	public static final int MXSPX_SINC_METADATI = 1;
	public static final int MXSPX_SINC_CHIAVI_AUTO = 2;
	public static final int MXSPX_SINC_CHIAVI_ANNUALI = 3;
	
	/**
	 * The SYNC_CR_ and SYNC_MD_ sets reuse the same letters, "L" for LOCALE and "R" for REMOTO, so
	 * a bare letter does not show which set it came from.
	 */
	public static final String SYNC_CR_NONE="";
	public static final String SYNC_CR_LOCALE="L";
	public static final String SYNC_CR_AUTO="A";
	public static final String SYNC_CR_AUTOCOD="C";
	public static final String SYNC_CR_REMOTO="R";
	public static final String SYNC_MD_NONE="";
	public static final String SYNC_MD_LOCALE="L";
	public static final String SYNC_MD_REMOTO="R";
	
	
			// the native library calls back the Java methods with these names
			public long init(int versionePassmobile, int pxpver)
			{
				// Each string equals the name of a public method further down. Renaming either
				// side alone leaves native code asking for a name that no longer exists in this
				// class.
				return init(versionePassmobile, pxpver, "native_eseguiFunzioneOS", "native_eseguiFunzioneSysErr", "native_eseguiFunzioneSync");
			}
			/**
			 * Private, so Java callers can only use the two-argument overload, and the callback
			 * names cannot be replaced from outside the class.
			 */
			private native long init(int versionePassmobile, int pxpver, String nomeFunzioneOS, String nomeFunzioneSysErr, String nomeFunzioneSync);
			
			/**
			 * Unlike most natives here, it returns a long instead of an int status.
			 */
			public native long loadSprix(long lpm, String nomeSprix, String password, boolean valPassword);
			public native boolean isCollageEnabled(long lpm);
			public native int setDB(long lpm, String SQConnectString,String DBVersion,boolean bUseEmbeddedDb);
			public native int setDBLog(long lpm,boolean b);// usa il true se mi devo loggare...
	public native int setVarGeneraliAzienda(long lpm,String SQConnectString,String DBVersion);
			/**
			 * The list argument is the only Java object this call receives for sending a
			 * description back; the int result is all that is returned directly.
			 */
			public native int getPropArchField(long lpm, String SQConnectString,String SQQuery,MxRuntime.ValVarStructList SQDescription);
			public native int syncGetElencoChiaviArchiviApp(long lpm, String SQConnectString, boolean bIgnoreNotImported, String SQFieldList, String SQAppFilter, String SQLocalFilter, String SQDescription);
			public native int syncGetElencoChiaviAutocodArchiviApp(long lpm, String SQConnectString, String SQFieldList, String SQAppFilter);
			public native int syncUpdateChiaviMetadatiApp(long lpm, String SQConnectString, int iUpdRec, String SQFieldList, String SQAppFilter, String SQLocalFilter, String SQMetaData);
			public native int syncGetElencoDatiArchiviApp(long lpm, String SQConnectString, boolean bIgnoreNotImported, String SQFieldList, String SQAppFilter, String SQLocalFilter, String SQMetaData, String SQData);
			public native int syncPutDatiArchiviApp(long lpm, String SQConnectString, boolean bOnlyActive, boolean bUpdate, String SQFieldList, String SQData);
			public native int syncGetElencoMetadatiArchiviApp(long lpm, String SQConnectString,String SQFieldList,String SQAppFilter,String SQLocalFilter,String SQMetaData,String SQData);
			public native int syncDelDatiArchiviApp(long lpm,String SQConnectString,boolean bIgnoreNotImported,String SQFieldList,String SQAppFilter,String SQLocalFilter);
			public native int syncControllaCancellaChiaviAutocodPREZ(long lpm);
			public native String getErroreStringa(long lpm);
			/**
			 * These getters return int, not the value read. The ValParList or ValVarStructList
			 * passed in is the only Java object argument through which the native side can hand
			 * the value back.
			 */
			public native int getValParDouble(long lpm, int iPnum, long lpPval, MxRuntime.ValParList ValParList);
			public native int getValParString(long lpm, int iPnum, long lpPval, MxRuntime.ValParList ValParList);
			public native int getVarStruSprixString(long lpm, long lpVarSys, int iVnum, int iX, int iY, int iZ, MxRuntime.ValVarStructList ValVarStructListOut);
			public native int getVarStruSprixDouble(long lpm, long lpVarSys, int iVnum, int iX, int iY, int iZ, MxRuntime.ValVarStructList ValVarStructListOut);
			/**
			 * The setters take the new value directly, either a String or a double, and choose the
			 * variable by id and three indices, like the getters.
			 */
			public native int setVarStruSprixString(long lpm, long lpVarSys, int iVnum, int iX, int iY, int iZ, String SQValue);
			public native int setVarStruSprixDouble(long lpm, long lpVarSys, int iVnum, int iX, int iY, int iZ, double dValue);
			/**
			 * Counterpart of clearJsonDatiOutputSRVCALL on the next line; the input side has its
			 * own clear method and a getter that returns the JSON as a String.
			 */
			public native int setJsonDatiOutputSRVCALL(long lpm,String jsunOUT);
			public native void clearJsonDatiOutputSRVCALL(long lpm);
	public native void clearJsonDatiInputSRVCALL(long lpm);
	public native String getStrJsonDatiInputSRVCALL(long lpm);
	public native int creaArchiviMARC(long lpm);
	public native int getStatusArchiviMARC(long lpm,String SQFilter);
	public native int addMARC(long lpm,String SQMarcName,String SQMarcFilterFiles);
	public native int finalizeMARC(long lpm);
			/**
			 * Takes no handle, like processJsonWithFiles and setGestioneSoloCampiNonVuoti, so it
			 * acts outside any single lpm value.
			 */
			public native void setLog(boolean b);
			/**
			 * Returns an int status, while the two esisteLabel* methods below return a boolean
			 * instead.
			 */
			public native int execLabelSprix(long lpm, String SQLabelName);
			public native int execLabelCollage(long lpm, String SQLabelName);
	public native boolean esisteLabelSprix(long lpm, String SQLabelName);
			/**
			 * Unlike esisteLabelSprix, it also takes a collage handle; addCollage is the one
			 * method here that returns a long next to a collage-related name.
			 */
			public native boolean esisteLabelCollage(long lpm, long handleCollage, String SQLabelName);
			public native int eseguiEventoSprixCollage(long lpm,long tmp_var,String SQLabelName,String SQParValue,long lpVarSys,long handleCollage, int iEvvi);
			public native int iterarcStart(long lpm,long tmp_var,long handleCollage, String SQParentArchName, String SQParentARCKEYPARENT, String SQParentKey, int iType);
			public native int iterarcFree(long lpm,long tmp_var);
			public native int restartSprixExecution(long lpm);
	public native int stopSprixExecution(long lpm);
			public native int savePersistentStorage(long lpm);
			public native void unloadSprix(long lpm);
			public native int test(long lpm);
			public native String riduciCharsetCar(long lpm,String testo);
			public native String codificaArticoloStrutturato(long lpm,String temp_string);
			public native String isCodiceArticoloValido(long lpm,String temp_string);
			public native void destroy(long lpm);
			/**
			 * These methods take the same lpm plus tmp_var pair as the cursor and iterarc calls,
			 * followed by a family or state selector and, for the setters, the value to store.
			 */
			public native int aggiornaValoreStatoStopIterArc(long lpm,long tmp_var, int fam_rec, int stato);
			public native int azzeraStatoListaTabExt(long lpm,long tmp_var);
			public native int aggiornaValoreStatoStopTabExt(long lpm,long tmp_var, int fam_statoelab, int iVal);
			public native int leggiValoreStatoIterArc(long lpm,long tmp_var, int fam_rec);
			public native int leggiValoreStatoStopTabExt(long lpm,long tmp_var, int fam_rec);
			/**
			 * The cursor calls come in prepare, fill, load-by-row and free forms, all on the same
			 * lpm and tmp_var pair.
			 */
			public native int cursorSprixPrepareArchTableExt(long lpm,long tmp_var, boolean runTime, String sourceTableName, String orderBy, String desc, String filter, String extFieldDelim);
			public native int cursorSprixFillArchTableExt(long lpm,long tmp_var, int iStartRec, long pm_offset);
			public native int cursorLoadRecordByRowID(long lpm,long tmp_var, long rowid);
			public native int maxDim1VarSys(long lpm, long lpvar, int id_var_sys);
			public native void cursorFreeRecordByRowID(long lpm, long tmp_var);
			public native int cursorFreeArchTableExt(long lpm,long tmp_var);
			public native long addCollage(long lpm,String mmClientFile1,String mmCallbackLabel,long lpHandleClient);
			/**
			 * Takes no lpm handle at all, only JSON strings and a file list, and returns an int
			 * status.
			 */
			public native int processJsonWithFiles(String jsunIN, String jsunOUT, String SQParFilesList,String jsunRTFLD0);
			public native int formJsonToHtml(long lpm, String jsunIN, String SQFileHTML, String SQParFilesList);
			public native void setLivelloLicenzaApp(long lpm, int livellolicenza);
			public native int setStorageDirs(long lpm, String saveLocalFileName);
			public native int setTempDir(long lpm,String tempDir,String orientation, String copyResources, String resolution); 
			/**
			 * Every argument except lpm is passed as a String, including the coordinates and the
			 * distance.
			 */
			public native String getGooglemapsGeolocalUrl(long lpm,String waid,String currentSize,String distance,String tiposearch,String latitude,String longitude,String address); 
			public native void setGestioneSoloCampiNonVuoti(boolean soloCampiNonVuoti); 
	public native int getNumDocPerSRVSYNCDOC(long lpm,String archiveAllegati,String and_cod_allegati);
	/**
	 * The first argument is a separate long ahead of lpm, which reverses the usual order of the
	 * handle parameters.
	 */
	public native int createJsonSuRecordMMPerSRVSYNCDOC(long lpVarXX,long lpm,String archiveAllegati,String and_cod_allegati,int current_mm,boolean isSendStampa,String and_clas_allegati);
			public native String getSprixLogFilePath(long lpm); 
			public native void resetSprixLogFile(long lpm); 
			
			/**
			 * Reads an error string for a specific list handle, while getErroreStringa takes only
			 * lpm.
			 */
			public native String leggiStringaErroreSuFillList(long lpm, long list);
	
	/**
	 * This is one of the names passed to native init. It forwards all four arguments unchanged and
	 * in order, so it needs setRuntime to have been called.
	 */
	public void native_eseguiFunzioneOS(long lpm, int len, long lpCSync, int iCommand)
	{
		_runtime.eseguiFunzioneOS(lpm,len,lpCSync,iCommand);
	}
	
	/**
	 * Another name passed to native init; it forwards the table, the record and the level
	 * unchanged and also needs _runtime to be set.
	 */
	public void native_eseguiFunzioneSysErr(String lpSQTable, String lpSQRecord, int iErrorLevel)
	{
		_runtime.eseguiFunzioneSysErr(lpSQTable, lpSQRecord, iErrorLevel);
	}

	/**
	 * Native callback, registered by name in init. It forwards unchanged to the runtime, like the
	 * other two.
	 */
	public void native_eseguiFunzioneSync(long lpm, String codiceArchivio, int iIsAuto, int iWithPrint, String sJsonChiaveConDati)
	{
		// The call goes to eseguiFunzioneSyncOld rather than to a method named after this
		// callback, and it passes all five arguments in the order received.
		_runtime.eseguiFunzioneSyncOld(lpm, codiceArchivio, iIsAuto, iWithPrint, sJsonChiaveConDati);
	}
}
