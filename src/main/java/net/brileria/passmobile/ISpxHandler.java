package net.brileria.passmobile;

import net.brileria.passmobile.gui.IGuiHandler;
import net.brileria.passmobile.net.INetHandler;

/**
 * Intereccia che definisce le funzioni di callback per gestire i messaggi Spx
 */
public interface ISpxHandler extends IGuiHandler, INetHandler {
	  /**
	   * Viene notificata la creazione di un grafico.
	   */
	@Override
	void createGrafici(Handle hGrafici, MxRuntime.ValParList params, MxRuntime.ValVarStructList varStructList);

	/** Consente di visualizzare un file di formato noto. */
	void visualizzafile(final long hDati, final int tipoMime, final String nomeFile);

	/** Consente di acquisire un file. */
	void acquisiscifile(final long hDati, final String path);

	/** Consente di aprire un canale di comunicazione con un generico servizio. */
	void srvcall(final long hDati, final String srvUrl, final String srvNs, final String body, final String info);

	/** Consente di aprire un canale di comunicazione con un generico servizio. */
	void srvsyncdoc(final long hDati, final String srvUrl, final String path, final String header, final boolean allegaDoc, final String baseUrl);

	/** Consente di eseguire una iterarc. */
	void iterarc(final int codIterarc, final String name);
}
