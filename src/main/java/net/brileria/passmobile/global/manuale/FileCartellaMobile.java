/*
 * Holds a title, a URL string and an integer index, set once by the package-private constructor
 * and readable only through the getters.
 */
package net.brileria.passmobile.global.manuale;

public class FileCartellaMobile
{
    private String mtitolo;
    private String murl;
    private int mindice;

    FileCartellaMobile(String titolo, String url, int indice)
    {
        mtitolo = titolo;
        murl = url;
        mindice = indice;
    }

    public int getIndice()
    {
        return mindice;
    }

    public String getTitolo()
    {
        return mtitolo;
    }

    public String getURL()
    {
        return murl;
    }
}
