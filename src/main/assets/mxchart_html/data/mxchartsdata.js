// Grafici.creaJson writes the charts here when the page is opened.
var mxchartsdata = null;
