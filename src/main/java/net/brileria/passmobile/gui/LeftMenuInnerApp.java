package net.brileria.passmobile.gui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.GPS.ManagerGPS;
import net.brileria.passmobile.Handle;
import net.brileria.passmobile.MxRuntime;
import net.brileria.passmobile.Preferences;
import net.brileria.passmobile.R;
import net.brileria.passmobile.activity.InnerAppActivity;
import net.brileria.passmobile.global.GestioneInputAdattati;
import net.brileria.passmobile.global.GlobalConnessionePredefinita;
import net.brileria.passmobile.global.GlobalInfo;
import net.brileria.passmobile.global.GlobalUtils;
import net.brileria.passmobile.global.manuale.GlobalCartellaMobile;
import net.brileria.passmobile.grafici.Grafici;

public class LeftMenuInnerApp implements MxRuntime.Prop {

	private String LOG_TAG="LEFT_MENU_INNERAPP";

    private InnerAppActivity activity;

    private ArrayList<String> footerMenuItemList;

    /**
     * Group 2 item ids equal indexes into this list, and pressBtnSprix reads it by that id.
     * Internal modules (type 1) come first, then external ones (type 2).
     */
    private ArrayList<MxRuntime.Module> centerMenuItemList;
    /**
     * When non-null, the home entry shows this module's name, and selecting it runs this module
     * instead of only resetting to home.
     */
    private MxRuntime.Module homeItemSprix;
    private MenuItem _homeMenuItem;
    /**
     * Item of the module actually launched by the last successful start.
     */
    private MenuItem _sprixMenuItemStarted;
    /**
     * Item tapped but not yet started. It is cleared when the start runs or home resets, and
     * refreshMenuSprixItem uses it to put the check mark back on the started item.
     */
    private MenuItem _sprixMenuItemSelected;

    /**
     * When false, the toolbar navigation icon acts as back instead of toggling the drawer.
     */
    private Boolean leftOpenCloseMenuButtonEnabled=true;

    private Context context;

    private Menu menu;
	private Dialog settingsDialog;
	public NavigationView navigationView;


	public LeftMenuInnerApp(InnerAppActivity activity) throws Exception {

        this.activity=activity;
        if (activity==null){
            throw new Exception("Impossibile creare menu laterale. Activity null");
        }
        context=activity.getApplicationContext();

        //NavigationView
        navigationView =  activity.findViewById(R.id.navigationView);

        //Recupero il menu e svuoto eventuali gruppi presenti
        menu = navigationView.getMenu();
        // A non-empty menu means the NavigationView was already populated. Removing groups 1 to 4
        // before rebuilding avoids duplicate entries.
        if(menu.size()>0) {
            Log.e(LOG_TAG,"Menu di navigazione app non vuoto");
            menu.removeGroup(1);
            menu.removeGroup(2);
            menu.removeGroup(3);
            menu.removeGroup(4);
        }


        //Creo il primo contenuti
        createTopMenu();
        // Order matters: createCenterMenu fills centerMenuItemList and the lookup maps, and
        // createFooterMenu then looks up the sync entry by id.
        createCenterMenu();
        createFooterMenu();

        //Gestisco l'evento per quando l'utente sceglie una voce del menu di navigazione
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(final MenuItem item) {


                // For group 2 this id is the index into centerMenuItemList, and for group 3 it is
                // a string resource id.
                final int position = item.getItemId();
                int gr = item.getGroupId();
                boolean ishome = false;

                // Clears every group so only the tapped entry stays checked.
                uncheckAllItems();
                item.setChecked(true);

                //Se esiste uno sprix home la voce home passa dal gruppo 1 al gruppo 2
                if (gr == 1)
                    if (homeItemSprix!=null){
                        // The home entry has id 0, so it is flagged as home to make pressBtnSprix
                        // use homeItemSprix instead of indexing the list at 0.
                        gr=2;
                        ishome=true;
                    }

                final int group=gr;
                final boolean ishomeItem=ishome;

                if (gr == 2) {

                    // The listener is added before closeDrawer so the module starts once the close
                    // animation ends. It removes itself after that single use, so later closes
                    // don't start it again.
                    activity.getDrawerLayout().addDrawerListener(
                            new DrawerLayout.DrawerListener() {
                                @Override
                                public void onDrawerClosed(View drawerView) {
                                    if (group==2) {
                                        pressBtnSprix(position,item,ishomeItem);
                                        activity.getDrawerLayout().removeDrawerListener(this);
                                    }
                                }
                                @Override public void onDrawerStateChanged(int newState) {}
                                @Override public void onDrawerSlide(View drawerView, float slideOffset) {}
                                @Override public void onDrawerOpened(View drawerView) {}
                            }
                    );

                    activity.getDrawerLayout().closeDrawer(Gravity.LEFT);
                }

                // Posting runs home, footer and quick-access actions after this callback returns.
                // Group 2 is skipped here because the drawer listener handles it.
                navigationView.post(new Runnable(){
                    public void run() {
                        if(group==1){
                            pressBtnHome(true,null);
                        }
                        else if (group==2){
                            //Gestito alla chiusura del drawer
                        }else if (group==3){
                            pressBtnOnFooterMenu(item);
                        }else if (group==4){
                            pressBtnAccessoRapidoMenu();
                        }
                    }
                });

                // Returning true keeps the tapped item shown as selected.
                return true;
            }
        });

        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        enableOpenCloseLeftMenuButton(true);

        final DrawerLayout drawerLayout = activity.getDrawerLayout();
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        // Toggles the drawer when the menu button is enabled, otherwise delegates to the GUI
        // handler's back navigation.
        activity.getToolbarActionBar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (leftOpenCloseMenuButtonEnabled) {
                    if (drawerLayout.isDrawerOpen(navigationView)) {
                        drawerLayout.closeDrawer(navigationView);
                    } else {
                        drawerLayout.openDrawer(navigationView);
                    }
                } else {
                    GuiHandler.getInstance().back(true);
                }
            }
        });

    }

    /**
     * With a null or empty name the drawer opens. Otherwise ".es" is appended when the name
     * doesn't contain it, so "report" becomes "report.es". The matching item is then checked and
     * its module started after 100 ms, and the drawer stays closed even when no item matches.
     */
    public void OpenMenu(String sprixname){

		boolean aprimenu=true;

		if (sprixname!=null) {
			if (sprixname.compareTo("")!=0) {

				String fileNameSprixWithExtension=sprixname;
				if (!sprixname.contains(".es"))
					fileNameSprixWithExtension=fileNameSprixWithExtension+".es";
				final MenuItem menuItem= (MenuItem)_sprixMenuItems.get(fileNameSprixWithExtension);
				if (menuItem!=null) {


					Handler _handlerFocus =
							new Handler(GuiHandler.getInstance().getInnerAppActivity().getMainLooper());
					_handlerFocus.removeCallbacksAndMessages(null);
					_handlerFocus.postDelayed(new Runnable() {
						public void run() {

							uncheckAllItems();
							menuItem.setChecked(true);
							final int position = menuItem.getItemId();

							// Passes false for the home flag, so the item id indexes
							// centerMenuItemList.
							pressBtnSprix(position, menuItem, false);
						}
					}, 100);
				}
				aprimenu=false;
			}
		}

		if (aprimenu) {
			activity.getDrawerLayout().openDrawer(Gravity.LEFT);
		}
	}

	public void closeMenu(){
		DrawerLayout drawerLayout=activity.getDrawerLayout();
		if (drawerLayout.isDrawerOpen(navigationView)){
			drawerLayout.closeDrawer(navigationView);
		}
	}


	/**
	 * Asks for confirmation with a message that depends on whether the current app is already
	 * preferred. On "SI" it toggles that state and rebuilds the whole menu so the entry reflects
	 * the new state.
	 */
	private void pressBtnAccessoRapidoMenu(){

		String messaggio="";
		if (AppManager.getInstance().getApp().isPreferita())
			messaggio="Confermi la disabilitazione dell'accesso rapido all'app?";
		else
			messaggio="Per abilitare l'accesso rapido all'app è necessario salvare la password sul dispositivo.\nConfermi il salvataggio della password?";

		final DialogView alertDialog=new DialogView( GuiHandler.getInstance().getCurrentActivity(),"Attenzione",messaggio,false,false);

		alertDialog.setPositiveButton("SI", new Runnable() {
			@Override
			public void run(){
				if (AppManager.getInstance().getApp().isPreferita()) {
					GlobalConnessionePredefinita.ResetAppPreferita();
				}else{
					GlobalConnessionePredefinita.ImpostaAppPreferita();
				}
				refreshMenuSprix();
			}
		});

		alertDialog.setNegativeButton("NO",null);
		alertDialog.show();

	}

    public void testNavigationViewObserver(){
    }

    /**
     * Scans the internal module lists, which share indexes, and keeps the first whose menu order
     * equals the home constant. When nothing matches, homeItemSprix is left as it was.
     */
    private void checkHomeItemSprix() {
        MxRuntime.Module module;
        for (int i = 0; i < GlobalInfo.SPRIX_NAME_LIST.size(); i++) {
            if (GlobalInfo.SPRIX_FILE_ORDER_MENU.get(i) == Grafici.INDICE_SPRIX_ORDINAMENTO_HOME) {
                module = new MxRuntime.Module(1, GlobalInfo.SPRIX_NAME_LIST.get(i),GlobalInfo.SPRIX_FILE_NAME_LIST.get(i),GlobalInfo.SPRIX_FILE_ORDER_MENU.get(i));
                homeItemSprix=module;
                break;
            }
        }
    }

    /**
     * Header child 0 is the logo and child 1 is the title.
     */
    private void createTopMenu() {
        // Accedo all'header
        LinearLayout header = (LinearLayout) navigationView.getHeaderView(0);

        // Accedo all'immagine
        ImageView headerMenuLogo = (ImageView) header.getChildAt(0);
        String url;
        url = GlobalCartellaMobile.getImageMenuApp();
        // Imposto immagine
        if (headerMenuLogo != null) {
            // The launcher icon is set first so its intrinsic width can be read before a custom
            // image replaces it.
            headerMenuLogo.setImageResource(R.mipmap.ic_launcher_2018_circle);
            if (url != null) {
                int width = headerMenuLogo.getDrawable().getIntrinsicWidth();
                headerMenuLogo.setImageBitmap(BitmapFactory.decodeFile(url));
                // Both sides take the launcher icon's width converted by dp2px, so the custom
                // image is shown square at that size.
                headerMenuLogo.getLayoutParams().width = GlobalUtils.dp2px(context, width);
                headerMenuLogo.getLayoutParams().height = GlobalUtils.dp2px(context, width);
            }
        }

        // Accedo nome applicazione
        TextView headerMenuTextViewTitle = (TextView) header.getChildAt(1);
        // Imposto nome applicazione
        if (headerMenuTextViewTitle != null) {
            headerMenuTextViewTitle.setText(GlobalInfo.APP_NAME);
        }
    }

    /**
     * The three internal lists are read at the same index. External modules get menu order 0.
     */
    private void setCenterMenuItemList() {
        centerMenuItemList = new ArrayList<MxRuntime.Module>();
        int i;
        MxRuntime.Module module;
        for (i = 0; i < GlobalInfo.SPRIX_NAME_LIST.size(); i++) {
                module = new MxRuntime.Module(1, GlobalInfo.SPRIX_NAME_LIST.get(i),GlobalInfo.SPRIX_FILE_NAME_LIST.get(i),GlobalInfo.SPRIX_FILE_ORDER_MENU.get(i));
                centerMenuItemList.add(module);
        }
        for (i = 0; i < GlobalInfo.EXTSPRIX_NAME_LIST.size(); i++) {
            module = new MxRuntime.Module(2, GlobalInfo.EXTSPRIX_NAME_LIST.get(i),GlobalInfo.EXTSPRIX_FILE_NAME_LIST.get(i),0);
            centerMenuItemList.add(module);
        }

    }

    /**
     * Holds every value passed to setProp, keyed by the full property name. It is recreated on
     * each createCenterMenu.
     */
    private HashMap _sprixMenuProps=new HashMap();
    /**
     * 0 means no runtime handle is registered.
     */
    private int _menuHandleId;
    /**
     * Maps module file name to its group 2 item, used by OpenMenu and setProp.
     */
    private HashMap _sprixMenuItems;
    /**
     * Original titles, used to restore an item when its subtitle is cleared.
     */
    private HashMap _sprixMenuTitles;

    @Override
    public Object getProp(String propName, int propInd1, int propInd2, int propInd3) {
        Object propValue = _sprixMenuProps.get(propName);
        if (propValue == null) {
            //Se la varibile prop è a null ritorno un stringa vuota
            propValue = "";
        }
        return propValue;
    }

    @Override
    public void setProp(String propName, int propInd1, int propInd2, int propInd3,Object value) {
        boolean isPropValueUsed = false;
        // The value is stored before validation, so even a rejected name remains readable through
        // getProp.
        _sprixMenuProps.put(propName, value);

        if(propName!= null && propName.length()>0){
            // The name is split at the first dot: "report.subtitle" looks up "report.es" with
            // property "subtitle". A name without a dot, an unknown file or another property ends
            // in the RuntimeException below.
            int indexOf = propName.indexOf(".");
            if(indexOf != -1){
                String fileNameSprix = propName.substring(0,indexOf);
                String propNameWithoutPrefix = propName.substring(indexOf+1,propName.length());
				String fileNameSprixWithExtension=fileNameSprix+".es";
                MenuItem menuItem = (MenuItem) _sprixMenuItems.get(fileNameSprixWithExtension);
                if(menuItem != null && propNameWithoutPrefix.equals("subtitle")){
                    String oldTitle = (String)_sprixMenuTitles.get(fileNameSprixWithExtension);
                    // The value must be a String. A non-empty one builds a two-line title, and an
                    // empty one restores the original title.
                    String newSubtitle= (String)value;
                    if(newSubtitle.length()>0){
                        Spannable newTitle = createTitleWithSubTitleSpannable(oldTitle,newSubtitle);
                        menuItem.setTitle(newTitle);
                    }
                    else{
                        menuItem.setTitle(oldTitle);
                    }
                    isPropValueUsed=true;
                }
            }
        }

        if(!isPropValueUsed){
            throw new RuntimeException("Variabile di struttura non valida: "+propName);
        }

    }

    private Spannable createTitleWithSubTitleSpannable(String title,String subtitle){

        // The subtitle span starts after the newline. For "Ordini" and "3 nuovi" the text is
        // "Ordini\n3 nuovi" (14 chars), so characters 7 to 14 are gray at 85% size.
        int titleTextLength = title.length();
        String titleWithSubtitleText = title+"\n"+subtitle;
        int titleWithSubtitleTextLength = titleWithSubtitleText.length();
        Spannable titleWithSubtitleSpannable = new SpannableString(titleWithSubtitleText);
        int color=Color.GRAY;
        titleWithSubtitleSpannable.setSpan(new ForegroundColorSpan(color), titleTextLength + "\n".length(), titleWithSubtitleTextLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleWithSubtitleSpannable.setSpan(new RelativeSizeSpan(0.85f), titleTextLength + "\n".length(), titleWithSubtitleTextLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return titleWithSubtitleSpannable;

    }

    /**
     * Unregisters the runtime handle, if any, and always resets the id to 0.
     */
    public void removeHandleMenu(){
        if(_menuHandleId != 0){
            Handle handle = MxRuntime.getRuntime().getHandleById(_menuHandleId);
            if(handle != null)
                MxRuntime.getRuntime().removeHandle(handle);
        }
        _menuHandleId = 0;
    }

    /**
     * Replaces any previous handle and sets this object as the handle's target, which lets the
     * runtime route property reads and writes here. The id is kept only when a handle was created.
     */
    private void createHandleMenu(){

        if(_menuHandleId != 0){
            removeHandleMenu();
        }

        Handle handle = MxRuntime.getRuntime().createMenuHandle();
        if(handle != null){
            handle._object = this;
            _menuHandleId = handle._id;
        }

    }

	/**
	 * Rebuilding the maps here drops subtitles and props set earlier, and then a fresh runtime
	 * handle is created.
	 */
	private void createCenterMenu() {

        // Necessario per recuperare i valori di order_menu
        setCenterMenuItemList();

        String etichetta=activity.getString(R.string.leftMenu_list_home);
        int immagine=R.drawable.ic_home_black_24px;
        if (homeItemSprix!=null) {
            etichetta=homeItemSprix.name;
            immagine= R.drawable.graph;
        }

        // The home entry takes group 1, id 0 and a graph icon when a home module exists.
        MenuItem sprixMenuHomeItem =menu.add(1,0,0,etichetta);
        sprixMenuHomeItem.setIcon(immagine);
        _homeMenuItem=sprixMenuHomeItem;



		String title;
	    _sprixMenuProps=new HashMap();
		_sprixMenuItems=new HashMap();
        _sprixMenuTitles=new HashMap();

		for (int i=0;i<centerMenuItemList.size();i++){
			title=centerMenuItemList.get(i).name;
			// The id is the list index i, which pressBtnSprix later uses as its position.
			MenuItem sprixMenuItem =menu.add(2,i,0,title);
			sprixMenuItem.setIcon(R.drawable.ic_arrow_right_black_24dp);
			_sprixMenuItems.put(centerMenuItemList.get(i).getFileName(),sprixMenuItem);
            _sprixMenuTitles.put(centerMenuItemList.get(i).getFileName(),title);
		}

        createHandleMenu();
	}

    /**
     * Each footer item's id is its own string resource id, which pressBtnOnFooterMenu switches on
     * and updateFooterMenu finds with findItem. Sync is added only when the app is offline and the
     * manual only when its file is present. Settings and exit are always added, and the three
     * lists stay the same length.
     */
    private void createFooterMenu() {

	    //TODO Se necessario sostituire con array che memorizza definitivamente i valori dei vari stringhe
        footerMenuItemList = new ArrayList<String>();
        ArrayList<Integer> footerMenuItemIdList =new ArrayList<Integer>();
        ArrayList<Integer> footerMenuIconIdList = new ArrayList<Integer>();

        if (AppManager.getInstance().isAppOffline()) {
            footerMenuItemList.add(activity.getString(R.string.leftMenu_footerList_sync));
            footerMenuItemIdList.add(R.string.leftMenu_footerList_sync);
            footerMenuIconIdList.add(R.drawable.ic_sync_black_24px); //Sostituire immagine
        }

        footerMenuItemList.add(activity.getString(R.string.leftMenu_footerList_settings));
        footerMenuItemIdList.add(R.string.leftMenu_footerList_settings);
        footerMenuIconIdList.add(R.drawable.ic_settings_black_24px);

        GlobalCartellaMobile.getInstance().getFileManuale();
        if (GlobalCartellaMobile.getInstance().isFileManualePresente()) {
            footerMenuItemList.add(activity.getString(R.string.leftMenu_footerList_manuale));
            footerMenuItemIdList.add(R.string.leftMenu_footerList_manuale);
            footerMenuIconIdList.add(R.drawable.ic_help);
        }
        footerMenuItemList.add(activity.getString(R.string.leftMenu_footerList_exit));
        footerMenuItemIdList.add(R.string.leftMenu_footerList_exit);
        footerMenuIconIdList.add(R.drawable.ic_exit_to_app_black_24px);

        for(int i=0;i<footerMenuItemList.size();i++){
            int itemId=footerMenuItemIdList.get(i);
            MenuItem mySettingsMenuItem = menu.add(3, itemId, 0, footerMenuItemList.get(i));
            mySettingsMenuItem.setIcon(footerMenuIconIdList.get(i));

        }

        updateFooterMenu(true);


    }

    /**
     * Acts only when the sync entry exists and its title still starts with the sync label. It adds
     * the last sync date plus "(ultimo avvio)" as a subtitle unless the date is null or equals the
     * default.
     */
    private void updateFooterMenu(boolean setChangeRunnable){
        if(menu != null) {
            MenuItem sincronizzaMenuItem = menu.findItem(R.string.leftMenu_footerList_sync);
            if (sincronizzaMenuItem != null) {

                String sincronizzaText = activity.getString(R.string.leftMenu_footerList_sync);

                if(sincronizzaMenuItem.getTitle().toString().startsWith(sincronizzaText)){

                    String dataUltimaSincronizzazione = Preferences.getInstance().getLastSyncDate(true);
                    String ultimoAvvioSuffixText = "(ultimo avvio)";

                    if(dataUltimaSincronizzazione!=null && !dataUltimaSincronizzazione.equals(GlobalInfo.PREF_APP_LAST_SYNC_DATA_DEFAULT)) {
                        //Se presente la data aggiungo la data
                        //Titolo con sottotitolo
                        String dataUltimaEsecuzioneText = dataUltimaSincronizzazione + " " + ultimoAvvioSuffixText;
                        Spannable sincronizzaSpannable = createTitleWithSubTitleSpannable(sincronizzaText, dataUltimaEsecuzioneText);
                        sincronizzaMenuItem.setTitle(sincronizzaSpannable);
                    }
                    else{
                        //Se non presente la data elimino la data
                        //Solo titolo
                        sincronizzaMenuItem.setTitle(sincronizzaText);
                    }

                    // The registered runnable calls back with false, so a change refreshes the
                    // title without registering another runnable.
                    if(setChangeRunnable) {
                        //Setto il listener ad ogni model della data dell'utima sincronizzazione
                        Runnable changeRunnable = new Runnable() {
                            @Override
                            public void run() {
                                updateFooterMenu(false);
                            }
                        };
                        Preferences.getInstance().setLastSyncRunnable(changeRunnable);
                    }
                }
            }
        }
    }

    /**
     * Goes home without running the close event of the current form.
     */
    public void pressBtnHome() {
        pressBtnHome(false,null);
    }


    /**
     * Stops GPS sending, resets the inner app, clears selection state and shows the logo, then
     * runs runnableAfterHome. Module starts rely on this to begin from a reset state.
     */
    public void pressBtnHome(final boolean eseguiCloseEventOnCurrentForm, final Runnable runnableAfterHome) {

	    Runnable homeRunnable = new Runnable() {
            public void run() {
                ManagerGPS.getInstance().stopSendGPSData();
                AppManager.getInstance().resetInnerApp();

                if (_homeMenuItem != null)
                    _homeMenuItem.setChecked(false);
                _sprixMenuItemSelected = null;
                _sprixMenuItemStarted = null;
                activity.getLogoImage().setVisibility(View.VISIBLE);

                if (runnableAfterHome != null)
                    runnableAfterHome.run();

            }
        };

        // With an open form and the flag set, the home steps are handed to the form-close handling
        // instead of running immediately.
        if (GuiHandler.getInstance().getCurrentFormView()!=null && eseguiCloseEventOnCurrentForm){
	        GuiHandler.getInstance().eseguiCloseEventOnCurrentForm(homeRunnable,false);
        }else {
            homeRunnable.run();
        }
	}

    /**
     * Stores the module's name and path in the GlobalInfo current-module fields. Offline, the app
     * must not be blocked and must have synced before the module runs after a home reset. Online,
     * it is started directly.
     */
    public void pressBtnSprix(final int position, final MenuItem item,final boolean ishomeItem) {

        _sprixMenuItemSelected=item;

        GestioneInputAdattati.getInstance().reset();

        MxRuntime.Module module;
        if (ishomeItem)
            module=homeItemSprix;
        else
            module = centerMenuItemList.get(position);

        GlobalInfo.CURRENT_SPRIX_NAME = module.name;
        GlobalInfo.CURRENT_SPRIX_FILE_NAME = module.path;
        boolean isExtSprix=false;
        if (module.type==2) {
            isExtSprix=true;
        }
        if (AppManager.getInstance().isAppOffline()) {
            if (!AppManager.getInstance().isAppBloccata()) {
                if (AppManager.getInstance().isSincronizzaOk()) {
                    final boolean isExtSprixFinal=isExtSprix;
                    final MxRuntime.Module moduleFinal=module;

                    Runnable runnable=new Runnable(){
                        public void run() {
                            _sprixMenuItemSelected=null;
                            _sprixMenuItemStarted=item;
                            // Reads the GlobalInfo fields at run time, so a later call that
                            // changes them before this runs wins.
                            activity.getSupportActionBar().setTitle(GlobalInfo.CURRENT_SPRIX_NAME);
                            AppManager.getInstance().eseguiSprix(GlobalInfo.CURRENT_SPRIX_NAME,
                                                                 GlobalInfo.CURRENT_SPRIX_FILE_NAME,
                                                                 isExtSprixFinal,
                                                                 GlobalInfo.EXTCOLLAGE_NAME_LIST,
                                                                 GlobalInfo.EXTCOLLAGE_FILE_NAME_LIST,
                                                                 moduleFinal.orderValue);

                        }
                    };
                    pressBtnHome(true,runnable);


                } else {
                    // The item is unchecked because the module was not started.
                    item.setChecked(false);
                    activity.vimsgMobileJava(1, "Occorre eseguire prima la sincronizzazione");
                }
            }else{
                item.setChecked(false);
                Runnable okRunnable=new Runnable() {
                        @Override
                        public void run() {
                            // Retries the same start with the same arguments after the
                            // blocked-state dialog confirms.
                            pressBtnSprix(position, item,ishomeItem);
                        }
                    };
                AppManager.getInstance().showCheckStateAppBlockedDialog(okRunnable);
            }
        }
        else{
            AppManager.getInstance().eseguiSprixOnline(GlobalInfo.CURRENT_SPRIX_NAME,GlobalInfo.CURRENT_SPRIX_FILE_NAME,isExtSprix);
        }
    }

    /**
     * Ids that match no case are ignored.
     */
    public void pressBtnOnFooterMenu(MenuItem item) {

        int position = item.getItemId();
        switch (position){
            case R.string.leftMenu_footerList_sync:
                pressBtnSync(item);
                break;
            case R.string.leftMenu_footerList_settings:
                pressBtnSettings(item);
                break;
            case R.string.leftMenu_footerList_exit:
                pressBtnExit(item);
                break;
            case R.string.leftMenu_footerList_manuale:
                pressBtnManuale(item);
                break;
        }
    }

    public void pressBtnManuale(MenuItem item) {
	    GlobalCartellaMobile.getInstance().ScegliFile();
        item.setChecked(false);
    }


    /**
     * The progress view is dismissed and the item unchecked only when the sync passes its
     * completion runnable back.
     */
    public void pressBtnSync(final MenuItem item) {
        ProgressView progress = AppManager.getInstance().getSyncProgressView(activity,activity.getApplicationContext());
        progress.show();

        Runnable r=new Runnable() {
            @Override
            public void run() {

                if(item!=null)
                    item.setChecked(false);
                progress.dismiss();

            }
        };

        AppManager.getInstance().syncAppWithChecks(r,progress);
    }

    /**
     * On failure the error is logged and shown with the item title. The item is unchecked in both
     * cases.
     */
    public void pressBtnSettings(MenuItem item) {
        try {
            SettingsView settingsView = new SettingsView(true,activity,true);
            settingsView.show();
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage());
            ErrorView errorView=AppManager.getInstance().createErrorViewForException( activity,e,null,"Apertura "+item.getTitle());
            errorView.show();
        }
        item.setChecked(false);
    }

    /**
     * Exits at once when the user is at home. Otherwise it confirms first, because exiting may
     * lose unsaved changes, then goes home without the form close event before exiting. The item
     * is unchecked right away, whatever the dialog answer.
     */
    public void pressBtnExit(MenuItem item) {

        Runnable exitRunnable = new Runnable() {
            @Override
            public void run() {
                AppManager.getInstance().esciApp();
            }
        };
        if (AppManager.getInstance().getIsUserAtHome()) {
            exitRunnable.run();
        }
        else{
            DialogView alertDialog = new DialogView( GuiHandler.getInstance().getInnerAppActivity(), "Attenzione", "Proseguendo con l'uscita eventuali modifiche non salvate verranno perse", false,false);
            alertDialog.setPositiveButton("Prosegui", new Runnable() {
                        @Override
                        public void run() {
                            pressBtnHome();
                            exitRunnable.run();
                        }
                    });
            alertDialog.setNegativeButton("Annulla", new Runnable() {
                @Override
                public void run() {
                }
            });
            alertDialog.show();

        }
        item.setChecked(false);
    }

    /**
     * A null indicator removes the menu icon, and the flag then makes the toolbar click go back.
     */
    public void enableOpenCloseLeftMenuButton(Boolean enabled){

        if (enabled) {
            activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        }
        else {
            activity.getSupportActionBar().setHomeAsUpIndicator(null);
        }
        leftOpenCloseMenuButtonEnabled=enabled;
    }

    /**
     * Rebuilds header, center and footer from scratch. _sprixMenuItemStarted and
     * _sprixMenuItemSelected still refer to the removed items.
     */
    public void refreshMenuSprix(){
        //DA VEDERE CHE ORA ELIMINO TUTTO
        //LA HOME
        menu.removeGroup(1);
        menu.removeGroup(2);
        menu.removeGroup(3);
        menu.removeGroup(4);

        //Creo il primo contenuti
        createTopMenu();
        createCenterMenu();
        createFooterMenu();
    }

	/**
	 * Restores the check mark to the started module. If the home entry is checked, the check moves
	 * to the started item. If a different item was selected, for example tapped but refused for
	 * lack of sync, the check returns to the started item and the selection is cleared.
	 */
	public void refreshMenuSprixItem(){

		if (_homeMenuItem!=null) {
			if (_homeMenuItem.isChecked()) {
				_homeMenuItem.setChecked(false);
				if (_sprixMenuItemStarted != null) {
					_sprixMenuItemStarted.setChecked(true);
				}
			}
		}

		//Se setto cliccato il selezionato lo deseleziono come cliccato e setto il started come cliccato
		if (_sprixMenuItemSelected!=null) {
			if (_sprixMenuItemStarted != null && _sprixMenuItemSelected !=_sprixMenuItemStarted) {
				_sprixMenuItemSelected.setChecked(false);
				_sprixMenuItemStarted.setChecked(true);
				_sprixMenuItemSelected =null;
			}
		}

	}

    /**
     * Walks every item in all groups.
     */
    public void uncheckAllItems(){
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setChecked(false);
        }
    }

	public void showSettingsView() {
	}


	public NavigationView getNavigationView() {
		return navigationView;
	}
}
