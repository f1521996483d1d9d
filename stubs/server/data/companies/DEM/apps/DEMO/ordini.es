# Nuovo ordine: the client picked from a list linked to its input, delivery date and time, notes,
# the articles' list (ARTI) with a quantity in each row (ARQTA) making a cart (CART, CARTQTA,
# CARTOK), an article code input (ARCOD), the order saved locally with a key the server gives
# (REC with an empty key) and sent at once with its print (SRVSYNCDOC), the printed order signed
# (GETSIGN: class 2938, name 2937) and the form printed (PRINTFORM, WPRTFORMOPT).
# Cart ids: 2285(i) price field of the list, 2280 price format, 2284 amount label; CARTQTA gives
# 2273(1) code, 2274(1) quantity and takes 2279(1) price, 2283(1) amount, 3069 "N" to refuse;
# CARTOK gives 2272 articles, 2273(i) code, 2274(i) quantity, 2279(i) price, 2283(i) amount.
# SRVSYNCDOC gives 2130/2131 error, 2132 print file, 2088 document number.

LABEL ON_START_SPRIX
SET $TOT 0
SET $1868 "Nuovo ordine"
SET $1867 ""
SET $2076 "Scegliere il cliente e gli articoli"
OS WCREATEFORM "FORDINE"
SET $FORD $1869
SET $2076 ""
# the clients' list opened from the client's input
SET $1878 "ARC"
SET $1879 $FORD
SET $1933 "INPUT"
SET $1881 "CLIE"
SET $1882 2
SET $1885(1) "CODICE"
SET $1885(2) "NOME"
SET $1886(1) "Codice"
SET $1886(2) "Ragione sociale"
OS WCREATELIST "LSCELTACLI"
SET $LSC $1880
CALL NUOVOINPUT
SET $1873 $FORD
SET $1932 "INPUT"
SET $1872 "TEXT"
SET $1984 "Cliente"
SET $1983 "Tocca per scegliere"
SET $1986 $LSC
SET $1987 1
SET $2662 "S"
OS WCREATEINPUT "CLIENTE"
SET $ICLI $1875
CALL NUOVOINPUT
SET $1873 $FORD
SET $1932 "INPUT"
SET $1872 "DATE"
SET $1984 "Consegna"
SET $2082 "NEWLINE"
OS WCREATEINPUT "CONSEGNA"
SET $IDATA $1875
SET $1872 "TIME"
SET $1984 "Ora"
SET $2082 "INLINE"
OS WCREATEINPUT "ORA"
SET $2082 "NEWLINE"
SET $1872 "TEXTAREA"
SET $1984 "Note"
OS WCREATEINPUT "NOTE"
SET $INOTE $1875
# the articles, with a quantity in each row: the cart
SET $1878 "ARC"
SET $1879 $FORD
SET $1933 ""
SET $1881 "ARTI"
SET $1882 4
SET $1885(1) "CODICE"
SET $1885(2) "DESCRIZIONE"
SET $1885(3) "PREZZO"
SET $1885(4) "GIACENZA"
SET $1886(1) "Codice"
SET $1886(2) "Descrizione"
SET $1886(3) "Prezzo"
SET $1886(4) "Giacenza"
SET $2154(3) ".,2"
SET $2149 "CDS_IMG_ART"
OS WCREATELIST "LART"
SET $LART $1880
CALL NUOVOINPUT
SET $1872 "ARQTA"
SET $1873 $LART
SET $1932 "INPUT"
SET $1984 "Quantita'"
OS WCREATEINPUT "QTA"
CALL NUOVOINPUT
SET $1872 "ARCOD"
SET $1873 $FORD
SET $1932 "INPUT"
SET $1984 "Codice articolo"
SET $1986 $LART
SET $1987 1
OS WCREATEINPUT "CODART"
CALL NUOVOINPUT
SET $1873 $FORD
SET $1872 "BUTTON"
SET $1932 "FOOTER"
SET $1874 "Conferma"
SET $2155 "1"
OS WCREATEINPUT "CONFERMA"
SET $2155 ""
SET $1874 "Stampa"
OS WCREATEINPUT "STAMPA"
SET $1874 "Stampa 80 mm"
OS WCREATEINPUT "STAMPA80"
OS WSHOWFORM $FORD

LABEL NUOVOINPUT
SET $1874 ""
SET $1983 ""
SET $1985 ""
SET $1986 0
SET $1987 0
SET $2081 0
SET $2082 "NEWLINE"
SET $2155 ""
SET $2253 ""
SET $2839 0
SET $2662 ""

# The cart opens: the price is the list's third field.
LABEL ON_CART_LART
SET $2285(1) 3
SET $2280 ".,2"
SET $2284 "Importo"
SET $2272 0

# An article's quantity changed: its price and amount, read from its record; an article out of
# stock is refused (3069 "N").
LABEL ON_CARTQTA_LART
SET $2279(1) @PREZZO
SET $2283(1) @PREZZO
MUL $2283(1) $2274(1)
IF @GIACENZA = 0 ESAURITO

LABEL ESAURITO
SET $3069 "N"
OS VIMSG 1 "Articolo esaurito"

# The cart is confirmed: its amount is the order's total.
LABEL ON_CARTOK_LART
SET $TOT 0
ADD $TOT $2283(1)
ADD $TOT $2283(2)
ADD $TOT $2283(3)
ADD $TOT $2283(4)
SET $NART $2272
SET $MSG "Articoli: " $NART "\nTotale: " $TOT
OS VIMSG 1 $MSG

LABEL ON_ARCODSTRU_CODART
OS PRINT "Codice articolo strutturato" 0

LABEL ON_PRESS_CONFERMA
SET $1914 "_WIVALUE$"
OS WGET $ICLI
SET $CLI $1919
IF $CLI = "" SENZACLIENTE
IF $CLI <> "" SALVAORDINE

LABEL SENZACLIENTE
OS WCALL "SETERROR" $ICLI "Scegliere il cliente"

# A new record with an empty key: the server gives its number when it is sent.
LABEL SALVAORDINE
OS WGET $IDATA
SET $DATA $1919
OS WGET $INOTE
SET $NOTE $1919
REC ORDI "" CLIENTE $CLI DATA $DATA TOTALE $TOT NOTE $NOTE
SET $DOC "ORDI:" @NUMERO
SET $CONTO "CLIE:" $CLI
SET $2152 "PDF"
OS SRVSYNCDOC $DOC $CONTO "DOPOSYNC"

LABEL DOPOSYNC
IF $2130 <> 0 ERRORESYNC
IF $2130 = 0 FIRMA

LABEL ERRORESYNC
OS VIMSG 1 $2131

# The server's print of the order is signed; the signature goes to the server at the next sync.
LABEL FIRMA
SET $MSG "Ordine registrato: " $2088
OS PRINT $MSG 0
SET $2945 "SYNC"
SET $2946 $FORD
SET $2948 $2132
SET $2947 "S"
SET $2938 1
SET $2937 "Ordine " $2088
OS GETSIGN "Firma ordine"
IF $2936 <> "" ERROREFIRMA

# After the signature: 2936 holds the error, if any.
LABEL ON_GETSIGN
IF $2936 <> "" ERROREFIRMA
IF $2936 = "" FIRMATO

LABEL FIRMATO
OS VIMSG 1 "Firma salvata: sara' inviata al server alla prossima sincronizzazione"

LABEL ERROREFIRMA
OS VIMSG 1 $2936

LABEL ON_PRESS_STAMPA
OS WCALL "PRINTFORM" $FORD

# An 80 x 200 mm page (2841 width, 2840 height), fonts title:header:text:footer (2842).
LABEL ON_PRESS_STAMPA80
SET $2840 "200"
SET $2841 "80"
SET $2842 "16:11:9:8"
OS WPRTFORMOPT $FORD
IF $2844 <> 0 ERRORESTAMPA

LABEL ERRORESTAMPA
OS VIMSG 1 $2843
