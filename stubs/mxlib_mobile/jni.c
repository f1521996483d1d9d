/* Stand-in engine mxlib_mobile: the natives MxRuntimeNative declares (Java_net_brileria_passmobile_MxRuntimeNative_*). */
#include "engine.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_net_brileria_passmobile_MxRuntimeNative_##name

Module *module_load(const char *name, const char *path, int collage);
int os_param(jlong ptr, int idx, int wantnum, char **str, double *num);

static Runtime *g_rts;

static char *jstr(JNIEnv *env, jstring s)
{
	if (!s)
		return strdup("");
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c ? c : "");
	if (c)
		(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

/* UTF-8 to a Java string; invalid bytes become U+FFFD */
static jstring mkstr(JNIEnv *env, const char *s)
{
	size_t n = strlen(s);
	jchar *u = malloc((n + 1) * sizeof(jchar));
	size_t k = 0;
	const unsigned char *p = (const unsigned char *)s;
	while (*p) {
		unsigned cp = 0xFFFD;
		int len = 1;
		if (p[0] < 0x80)
			cp = p[0];
		else if ((p[0] & 0xE0) == 0xC0 && (p[1] & 0xC0) == 0x80)
			cp = ((p[0] & 0x1F) << 6) | (p[1] & 0x3F), len = 2;
		else if ((p[0] & 0xF0) == 0xE0 && (p[1] & 0xC0) == 0x80 && (p[2] & 0xC0) == 0x80)
			cp = ((p[0] & 0x0F) << 12) | ((p[1] & 0x3F) << 6) | (p[2] & 0x3F), len = 3;
		else if ((p[0] & 0xF8) == 0xF0 && (p[1] & 0xC0) == 0x80 && (p[2] & 0xC0) == 0x80 && (p[3] & 0xC0) == 0x80)
			cp = ((p[0] & 0x07) << 18) | ((p[1] & 0x3F) << 12) | ((p[2] & 0x3F) << 6) | (p[3] & 0x3F), len = 4;
		if (cp >= 0x10000) {
			u[k++] = 0xD800 + ((cp - 0x10000) >> 10);
			u[k++] = 0xDC00 + ((cp - 0x10000) & 0x3FF);
		} else
			u[k++] = cp;
		p += len;
	}
	jstring r = (*env)->NewString(env, u, k);
	free(u);
	return r;
}

static jstring mkstr_free(JNIEnv *env, char *s)
{
	jstring r = mkstr(env, s ? s : "");
	free(s);
	return r;
}

static Runtime *rt_of(jlong h)
{
	Runtime *r = NULL;
	mx_lock();
	for (Runtime *x = g_rts; x; x = x->nextrt)
		if ((jlong)(intptr_t)x == h && !x->dead)
			r = x;
	mx_unlock();
	if (!r)
		set_err("Handle del runtime non valido");
	return r;
}

/* a module handle of this runtime; 0 means the main module */
static Module *mod_of(Runtime *rt, jlong lpm)
{
	Module *r = NULL;
	mx_lock();
	if (!lpm)
		r = rt->main;
	for (Module *m = rt->modules; m && !r; m = m->next)
		if ((jlong)(intptr_t)m == lpm)
			r = m;
	mx_unlock();
	if (!r)
		set_err("Modulo non valido (%lld)", (long long)lpm);
	return r;
}

#define RT(h, fail) clear_err(); Runtime *rt = rt_of(h); if (!rt) return fail

FN(jstring, getABI)(JNIEnv *env, jobject o)
{
#if defined(__aarch64__)
	return mkstr(env, "arm64-v8a");
#elif defined(__x86_64__)
	return mkstr(env, "x86_64");
#elif defined(__i386__)
	return mkstr(env, "x86");
#elif defined(__arm__)
	return mkstr(env, "armeabi-v7a");
#else
	return mkstr(env, "unknown");
#endif
	(void)o;
}

FN(jlong, init)(JNIEnv *env, jobject o, jint ver, jint pxpver, jstring osName, jstring sysName, jstring syncName)
{
	clear_err();
	Runtime *rt = calloc(1, sizeof *rt);
	jclass cls = (*env)->GetObjectClass(env, o);
	char *os = jstr(env, osName), *sys = jstr(env, sysName);
	rt->midOS = (*env)->GetMethodID(env, cls, os, "(JIJI)V");
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	rt->midSysErr = (*env)->GetMethodID(env, cls, sys, "(Ljava/lang/String;Ljava/lang/String;I)V");
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	jlong h = 0;
	if (!rt->midOS || !rt->midSysErr)
		set_err("Funzione di callback non trovata: %s", rt->midOS ? sys : os);
	else {
		rt->cb = (*env)->NewGlobalRef(env, o);
		mx_lock();
		rt->nextrt = g_rts;
		g_rts = rt;
		mx_unlock();
		h = (jlong)(intptr_t)rt;
	}
	free(os);
	free(sys);
	(void)ver; (void)pxpver; (void)syncName;
	return h;
}

FN(jlong, getModuloErrore)(JNIEnv *env, jobject o, jlong h)
{
	(void)env; (void)o; (void)h;
	return (jlong)(intptr_t)get_err_mod();
}

FN(jstring, getErroreStringa)(JNIEnv *env, jobject o, jlong h)
{
	(void)o; (void)h;
	return mkstr(env, get_err());
}

static void load_storage(Runtime *rt, Module *m)
{
	if (!rt->storage[0])
		return;
	char path[MX_PATH + 300];
	snprintf(path, sizeof path, "%s/%s.json", rt->storage, m->name);
	JVal *root = json_read_file(path, NULL, 0);
	for (JVal *c = root ? root->child : NULL; c; c = c->next) {
		char name[256];
		int d[3] = {0, 0, 0};
		if (!c->key || sscanf(c->key, "%255[^,],%d,%d,%d", name, &d[0], &d[1], &d[2]) < 1)
			continue;
		if (c->type == J_NUM)
			var_set_num(m, name, d[0], d[1], d[2], c->num);
		else if (c->type == J_STR)
			var_set_str(m, name, d[0], d[1], d[2], c->str);
	}
	json_free(root);
}

static jlong add_module(JNIEnv *env, jlong h, jstring name, jstring path, int collage)
{
	RT(h, 0);
	char *n = jstr(env, name), *p = jstr(env, path);
	Module *m = module_load(n, p, collage);
	free(n);
	free(p);
	if (!m)
		return 0;
	mx_lock();
	if (collage && rt->ncollages >= 64) {
		mx_unlock();
		set_err("Troppi collage caricati");
		return 0;
	}
	m->next = rt->modules;
	rt->modules = m;
	if (collage)
		rt->collages[rt->ncollages++] = m;
	else
		rt->main = m;
	mx_unlock();
	if (!collage)
		load_storage(rt, m);
	return (jlong)(intptr_t)m;
}

FN(jlong, loadSprix)(JNIEnv *env, jobject o, jlong h, jstring name, jstring path, jboolean ext)
{
	(void)o; (void)ext;
	return add_module(env, h, name, path, 0);
}

FN(jlong, addCollage)(JNIEnv *env, jobject o, jlong h, jstring name, jstring path, jlong controlloApp)
{
	(void)o; (void)controlloApp;
	return add_module(env, h, name, path, 1);
}

FN(jboolean, isCollageEnabled)(JNIEnv *env, jobject o, jlong h)
{
	(void)env; (void)o;
	RT(h, JNI_FALSE);
	return rt->ncollages > 0;
}

static void copy_path(JNIEnv *env, char *dst, jstring s)
{
	char *c = jstr(env, s);
	snprintf(dst, MX_PATH, "%s", c);
	free(c);
}

FN(jint, setDB)(JNIEnv *env, jobject o, jlong h, jstring path, jstring logDir, jboolean log)
{
	(void)o; (void)logDir;
	RT(h, 1);
	copy_path(env, rt->db, path);
	rt->dblog = log;
	sqlite3 *db = db_open(rt);
	if (!db)
		return 1;
	sqlite3_close(db);
	return 0;
}

FN(jint, setDBLog)(JNIEnv *env, jobject o, jlong h, jboolean b)
{
	(void)env; (void)o;
	RT(h, 1);
	rt->dblog = b;
	return 0;
}

FN(jint, setVarGeneraliAzienda)(JNIEnv *env, jobject o, jlong h, jstring data, jstring path)
{
	(void)o; (void)path;
	RT(h, 1);
	char *d = jstr(env, data);
	snprintf(rt->dataAzienda, sizeof rt->dataAzienda, "%s", d);
	free(d);
	return 0;
}

FN(jint, getPropArchField)(JNIEnv *env, jobject o, jlong h, jstring arc, jstring field, jobject list)
{
	(void)o;
	RT(h, 1);
	char *a = jstr(env, arc), *f = jstr(env, field);
	Marc *m = marc_find(rt, a);
	int rc = 1;
	if (!m)
		set_err("Archivio '%s' non trovato", a);
	else {
		rc = 2;
		for (int i = 0; i < m->nfields && rc == 2 && f[0]; i++) {
			Field *fd = &m->fields[i];
			if (strcasecmp(fd->col, f) && strcasecmp(fd->spxdiz, f) && strcasecmp(fd->spxstrut, f))
				continue;
			jclass cls = (*env)->GetObjectClass(env, list);
			jmethodID ps = (*env)->GetMethodID(env, cls, "putString", "(Ljava/lang/String;Ljava/lang/String;)V");
			jmethodID pd = (*env)->GetMethodID(env, cls, "putDouble", "(Ljava/lang/String;D)V");
			if (!ps || !pd)
				return 3;
			(*env)->CallVoidMethod(env, list, ps, mkstr(env, "TipoSprix"), mkstr(env, fd->tiposprix));
			(*env)->CallVoidMethod(env, list, pd, mkstr(env, "NumCarPass"), (jdouble)fd->numcarpass);
			rc = 0;
		}
		if (rc)
			set_err("Campo '%s' non trovato nell'archivio %s", f, a);
	}
	free(a);
	free(f);
	return rc;
}

/* ---- sync ---- */

FN(jint, syncGetElencoChiaviArchiviApp)(JNIEnv *env, jobject o, jlong h, jstring arc, jboolean strings, jstring creato, jstring array, jstring in, jstring out)
{
	(void)o;
	RT(h, 1);
	char *a = jstr(env, arc), *c = jstr(env, creato), *n = jstr(env, array), *i = jstr(env, in), *f = jstr(env, out);
	int rc = sync_keys(rt, a, strings, c, n, i, f);
	free(a); free(c); free(n); free(i); free(f);
	return rc;
}

FN(jint, syncGetElencoChiaviAutocodArchiviApp)(JNIEnv *env, jobject o, jlong h, jstring arc, jstring array, jstring out)
{
	(void)o;
	RT(h, 1);
	char *a = jstr(env, arc), *n = jstr(env, array), *f = jstr(env, out);
	int rc = sync_autocod(rt, a, n, f);
	free(a); free(n); free(f);
	return rc;
}

FN(jint, syncUpdateChiaviMetadatiApp)(JNIEnv *env, jobject o, jlong h, jstring arc, jint mode, jstring array, jstring errArray, jstring file, jstring out)
{
	(void)o; (void)errArray;
	RT(h, 1);
	char *a = jstr(env, arc), *n = jstr(env, array), *f = jstr(env, file), *w = jstr(env, out);
	int rc = sync_update(rt, a, mode, n, f, w);
	free(a); free(n); free(f); free(w);
	return rc;
}

FN(jint, syncGetElencoDatiArchiviApp)(JNIEnv *env, jobject o, jlong h, jstring arc, jboolean autoKeys, jstring keyArray, jstring keyFile, jstring array, jstring in, jstring out)
{
	(void)o; (void)autoKeys;
	RT(h, 1);
	char *a = jstr(env, arc), *ka = jstr(env, keyArray), *kf = jstr(env, keyFile), *n = jstr(env, array), *i = jstr(env, in), *f = jstr(env, out);
	int rc = sync_data(rt, a, 0, ka, kf, n, i, f);
	free(a); free(ka); free(kf); free(n); free(i); free(f);
	return rc;
}

FN(jint, syncGetElencoMetadatiArchiviApp)(JNIEnv *env, jobject o, jlong h, jstring arc, jstring keyArray, jstring keyFile, jstring array, jstring in, jstring out)
{
	(void)o;
	RT(h, 1);
	char *a = jstr(env, arc), *ka = jstr(env, keyArray), *kf = jstr(env, keyFile), *n = jstr(env, array), *i = jstr(env, in), *f = jstr(env, out);
	int rc = sync_data(rt, a, 1, ka, kf, n, i, f);
	free(a); free(ka); free(kf); free(n); free(i); free(f);
	return rc;
}

FN(jint, syncPutDatiArchiviApp)(JNIEnv *env, jobject o, jlong h, jstring arc, jboolean replaceAll, jboolean whole, jstring array, jstring file)
{
	(void)o;
	RT(h, 1);
	char *a = jstr(env, arc), *n = jstr(env, array), *f = jstr(env, file);
	int rc = sync_put(rt, a, replaceAll, whole, n, f);
	free(a); free(n); free(f);
	return rc;
}

FN(jint, syncDelDatiArchiviApp)(JNIEnv *env, jobject o, jlong h, jstring arc, jboolean strings, jstring array, jstring errArray, jstring file)
{
	(void)o; (void)strings; (void)errArray;
	RT(h, 1);
	char *a = jstr(env, arc), *n = jstr(env, array), *f = jstr(env, file);
	int rc = sync_del(rt, a, n, f);
	free(a); free(n); free(f);
	return rc;
}

FN(jint, syncControllaCancellaChiaviAutocodPREZ)(JNIEnv *env, jobject o, jlong h)
{
	(void)env; (void)o;
	RT(h, 1);
	return sync_prez(rt);
}

/* ---- parameters and variables ---- */

static int put_par(JNIEnv *env, jobject list, const char *sig, jvalue v)
{
	jclass cls = (*env)->GetObjectClass(env, list);
	jmethodID mid = (*env)->GetMethodID(env, cls, sig[1] == 'D' ? "putDouble" : "putString", sig);
	if (!mid) {
		(*env)->ExceptionClear(env);
		set_err("Metodo %s non trovato", sig);
		return 4;
	}
	(*env)->CallVoidMethodA(env, list, mid, &v);
	return (*env)->ExceptionCheck(env) ? 5 : 0;
}

FN(jint, getValParDouble)(JNIEnv *env, jobject o, jlong h, jint idx, jlong ptr, jobject list)
{
	(void)o;
	RT(h, 1);
	double d = 0;
	int rc = os_param(ptr, idx, 1, NULL, &d);
	if (rc)
		return rc;
	jvalue v;
	v.d = d;
	return put_par(env, list, "(D)V", v);
}

FN(jint, getValParString)(JNIEnv *env, jobject o, jlong h, jint idx, jlong ptr, jobject list)
{
	(void)o;
	RT(h, 1);
	char *s = NULL;
	int rc = os_param(ptr, idx, 0, &s, NULL);
	if (rc)
		return rc;
	jvalue v;
	v.l = mkstr_free(env, s);
	return put_par(env, list, "(Ljava/lang/String;)V", v);
}

static int put_var(JNIEnv *env, jobject list, int isnum, jint id, jint x, jint y, jint z, double d, const char *s)
{
	jclass cls = (*env)->GetObjectClass(env, list);
	jmethodID mid = isnum ? (*env)->GetMethodID(env, cls, "putDouble", "(IIIID)V")
	                      : (*env)->GetMethodID(env, cls, "putString", "(IIIILjava/lang/String;)V");
	if (!mid) {
		(*env)->ExceptionClear(env);
		set_err("Metodo put di ValVarStructList non trovato");
		return 4;
	}
	if (isnum)
		(*env)->CallVoidMethod(env, list, mid, id, x, y, z, (jdouble)d);
	else
		(*env)->CallVoidMethod(env, list, mid, id, x, y, z, mkstr(env, s));
	return (*env)->ExceptionCheck(env) ? 5 : 0;
}

FN(jint, getVarStruSprixString)(JNIEnv *env, jobject o, jlong h, jlong lpm, jint id, jint x, jint y, jint z, jobject list)
{
	(void)o;
	RT(h, 1);
	Module *m = mod_of(rt, lpm);
	if (!m)
		return 2;
	char name[16];
	var_id(name, id);
	char *s = var_get_str(m, name, x, y, z);
	int rc = put_var(env, list, 0, id, x, y, z, 0, s);
	free(s);
	return rc;
}

FN(jint, getVarStruSprixDouble)(JNIEnv *env, jobject o, jlong h, jlong lpm, jint id, jint x, jint y, jint z, jobject list)
{
	(void)o;
	RT(h, 1);
	Module *m = mod_of(rt, lpm);
	if (!m)
		return 2;
	char name[16];
	var_id(name, id);
	return put_var(env, list, 1, id, x, y, z, var_get_num(m, name, x, y, z), NULL);
}

FN(jint, setVarStruSprixString)(JNIEnv *env, jobject o, jlong h, jlong lpm, jint id, jint x, jint y, jint z, jstring value)
{
	(void)o;
	RT(h, 1);
	Module *m = mod_of(rt, lpm);
	if (!m)
		return 2;
	char name[16], *s = jstr(env, value);
	var_id(name, id);
	var_set_str(m, name, x, y, z, s);
	free(s);
	return 0;
}

FN(jint, setVarStruSprixDouble)(JNIEnv *env, jobject o, jlong h, jlong lpm, jint id, jint x, jint y, jint z, jdouble value)
{
	(void)env; (void)o;
	RT(h, 1);
	Module *m = mod_of(rt, lpm);
	if (!m)
		return 2;
	char name[16];
	var_id(name, id);
	var_set_num(m, name, x, y, z, value);
	return 0;
}

FN(jint, maxDim1VarSys)(JNIEnv *env, jobject o, jlong h, jlong lpm, jint id)
{
	(void)env; (void)o;
	RT(h, 0);
	Module *m = mod_of(rt, lpm);
	char name[16];
	var_id(name, id);
	return m ? var_max_dim1(m, name) : 0;
}

/* ---- SRVCALL ---- */

static int user_var(const char *key) { return isalpha((unsigned char)key[0]); }

FN(jstring, getStrJsonDatiInputSRVCALL)(JNIEnv *env, jobject o, jlong h)
{
	(void)o;
	RT(h, mkstr(env, ""));
	Module *m = current_module() ? current_module() : rt->main;
	rt->srvModule = m;
	JVal *root = json_new(J_OBJ);
	mx_lock();
	for (int i = 0; m && i < VAR_BUCKETS; i++)
		for (Cell *c = m->vars.b[i]; c; c = c->next) {
			size_t n = strlen(c->key);
			if (!user_var(c->key) || n < 6 || strcmp(c->key + n - 6, ",0,0,0"))
				continue;
			char name[256];
			snprintf(name, sizeof name, "%.*s", (int)(n - 6), c->key);
			json_add(root, name, c->isnum ? json_num(c->num) : json_str(c->str));
		}
	mx_unlock();
	SBuf sb = {0};
	json_write(&sb, root);
	json_free(root);
	return mkstr_free(env, sb.buf);
}

FN(void, clearJsonDatiInputSRVCALL)(JNIEnv *env, jobject o, jlong h)
{
	(void)env; (void)o; (void)h;
}

FN(jint, setJsonDatiOutputSRVCALL)(JNIEnv *env, jobject o, jlong h, jstring path)
{
	(void)o;
	RT(h, 1);
	char *p = jstr(env, path), err[256];
	JVal *root = json_read_file(p, err, sizeof err);
	free(p);
	if (!root) {
		set_err("%s", err);
		return 1;
	}
	JVal *out = json_get(root, "DatiOutput");
	if (!out || out->type != J_OBJ)
		out = root;
	Module *m = rt->srvModule ? rt->srvModule : rt->main;
	if (!m) {
		json_free(root);
		set_err("Nessun modulo caricato");
		return 2;
	}
	for (JVal *c = out->child; c; c = c->next) {
		if (!c->key || !user_var(c->key))
			continue;
		JVal *items = c->type == J_ARR ? c->child : c;
		for (int i = c->type == J_ARR; items; items = c->type == J_ARR ? items->next : NULL, i++) {
			if (items->type == J_NUM || items->type == J_BOOL)
				var_set_num(m, c->key, i, 0, 0, items->num);
			else if (items->type == J_STR)
				var_set_str(m, c->key, i, 0, 0, items->str);
			else if (items->type == J_NULL)
				var_set_str(m, c->key, i, 0, 0, "");
		}
	}
	json_free(root);
	return 0;
}

FN(void, clearJsonDatiOutputSRVCALL)(JNIEnv *env, jobject o, jlong h)
{
	(void)env; (void)o; (void)h;
}

FN(jint, processJsonWithFiles)(JNIEnv *env, jobject o, jstring in, jstring out, jstring tag, jstring field)
{
	(void)o; (void)field;
	clear_err();
	char *i = jstr(env, in), *w = jstr(env, out), *t = jstr(env, tag);
	int rc = json_with_files(i, w, t);
	free(i); free(w); free(t);
	return rc;
}

FN(jint, formJsonToHtml)(JNIEnv *env, jobject o, jlong h, jstring in, jstring head, jstring out)
{
	(void)o;
	RT(h, 1);
	char *i = jstr(env, in), *d = jstr(env, head), *w = jstr(env, out);
	int rc = form_to_html(rt, i, d, w);
	free(i); free(d); free(w);
	return rc;
}

/* ---- archives ---- */

FN(jint, addMARC)(JNIEnv *env, jobject o, jlong h, jstring name, jstring path)
{
	(void)o;
	RT(h, 1);
	char *n = jstr(env, name), *p = jstr(env, path);
	int rc = marc_load(rt, n, p);
	free(n);
	free(p);
	return rc;
}

FN(jint, finalizeMARC)(JNIEnv *env, jobject o, jlong h)
{
	(void)env; (void)o;
	RT(h, 1);
	return marc_create_tables(rt);
}

FN(jint, creaArchiviMARC)(JNIEnv *env, jobject o, jlong h)
{
	(void)env; (void)o;
	RT(h, 1);
	return marc_create_tables(rt);
}

FN(jint, getStatusArchiviMARC)(JNIEnv *env, jobject o, jlong h, jstring path)
{
	(void)o;
	RT(h, 1);
	char *p = jstr(env, path);
	int rc = marc_status(rt, p);
	free(p);
	return rc;
}

FN(jint, test)(JNIEnv *env, jobject o, jlong h)
{
	(void)env; (void)o;
	RT(h, 1);
	sqlite3 *db = db_open(rt);
	if (!db)
		return 1;
	int rc = sqlite3_exec(db, "SELECT 1", NULL, NULL, NULL) != SQLITE_OK;
	if (rc)
		set_err("Database non utilizzabile: %s", sqlite3_errmsg(db));
	sqlite3_close(db);
	return rc;
}

/* ---- labels and events ---- */

static int run_in(JNIEnv *env, Runtime *rt, Module *m, Label *l)
{
	ExecCtx ctx = { env, rt, m, rt->loadedArc, rt->loadedRowid, 0, 0, NULL, 0 };
	int rc = run_label(&ctx, l);
	ctx_close_db(&ctx);
	if (rc && !get_err_mod())
		set_err_mod(m);
	return rc;
}

FN(void, setLog)(JNIEnv *env, jobject o, jboolean b)
{
	(void)env; (void)o;
	g_log = b;
}

FN(jint, execLabelSprix)(JNIEnv *env, jobject o, jlong h, jstring label)
{
	(void)o;
	RT(h, 1);
	char *n = jstr(env, label);
	Label *l = find_label(rt->main, n);
	int rc = 1;
	if (!l)
		set_err("Etichetta '%s' non trovata", n);
	else
		rc = run_in(env, rt, rt->main, l);
	free(n);
	return rc;
}

FN(jboolean, esisteLabelSprix)(JNIEnv *env, jobject o, jlong h, jstring label)
{
	(void)o;
	RT(h, JNI_FALSE);
	char *n = jstr(env, label);
	int r = find_label(rt->main, n) != NULL;
	free(n);
	return r;
}

FN(jboolean, esisteLabelCollage)(JNIEnv *env, jobject o, jlong h, jlong lpm, jstring label)
{
	(void)o;
	RT(h, JNI_FALSE);
	Module *m = lpm ? mod_of(rt, lpm) : NULL;
	char *n = jstr(env, label);
	int r = m && m->collage && find_label(m, n) != NULL;
	free(n);
	return r;
}

FN(jint, eseguiEventoSprixCollage)(JNIEnv *env, jobject o, jlong h, jlong modErr, jstring event, jstring object, jlong objId, jlong objMod, jint ivs)
{
	(void)o; (void)objId; (void)objMod; (void)ivs;
	RT(h, 1);
	char *e = jstr(env, event), *ob = jstr(env, object);
	char names[2][600];
	if (ob[0]) {
		snprintf(names[0], sizeof names[0], "ON_%s_%s", e, ob);
		snprintf(names[1], sizeof names[1], "%s_%s", e, ob);
	} else {
		snprintf(names[0], sizeof names[0], "ON_%s", e);
		snprintf(names[1], sizeof names[1], "%s", e);
	}
	free(e);
	free(ob);
	/* collages first in load order, then the main module; after an error, from the module after it */
	Module *order[66];
	int n = 0;
	mx_lock();
	for (int i = 0; i < rt->ncollages; i++)
		order[n++] = rt->collages[i];
	if (rt->main)
		order[n++] = rt->main;
	mx_unlock();
	int start = 0;
	for (int i = 0; modErr && i < n; i++)
		if ((jlong)(intptr_t)order[i] == modErr)
			start = i + 1;
	int rc = 0;
	for (int k = 0; k < 2; k++) {
		int found = 0;
		for (int i = 0; i < n; i++)
			found |= find_label(order[i], names[k]) != NULL;
		if (!found)
			continue;
		for (int i = start; i < n && !rc; i++) {
			Label *l = find_label(order[i], names[k]);
			if (l)
				rc = run_in(env, rt, order[i], l);
		}
		break;
	}
	return rc;
}

FN(jint, restartSprixExecution)(JNIEnv *env, jobject o, jlong h)
{
	(void)env; (void)o;
	RT(h, 1);
	rt->stopped = 0;
	return 0;
}

FN(jint, stopSprixExecution)(JNIEnv *env, jobject o, jlong h)
{
	(void)env; (void)o;
	RT(h, 1);
	rt->stopped = 1;
	return 0;
}

FN(jint, savePersistentStorage)(JNIEnv *env, jobject o, jlong h)
{
	(void)env; (void)o;
	RT(h, 1);
	Module *m = rt->main;
	if (!m || !rt->storage[0])
		return 0;
	JVal *root = json_new(J_OBJ);
	mx_lock();
	for (int i = 0; i < VAR_BUCKETS; i++)
		for (Cell *c = m->vars.b[i]; c; c = c->next)
			if (user_var(c->key))
				json_add(root, c->key, c->isnum ? json_num(c->num) : json_str(c->str));
	mx_unlock();
	char path[MX_PATH + 300];
	snprintf(path, sizeof path, "%s/%s.json", rt->storage, m->name);
	int ok = json_write_file(path, root);
	json_free(root);
	if (!ok) {
		set_err("Scrittura %s non riuscita", path);
		return 1;
	}
	return 0;
}

FN(void, unloadSprix)(JNIEnv *env, jobject o, jlong h)
{
	(void)env; (void)o;
	RT(h, );
	mx_lock();
	rt->main = NULL;
	mx_unlock();
}

FN(void, destroy)(JNIEnv *env, jobject o, jlong h)
{
	(void)env; (void)o;
	RT(h, );
	/* the memory stays: a list or iteration thread may still be reading it */
	mx_lock();
	rt->dead = 1;
	mx_unlock();
}

/* ---- text helpers ---- */

FN(jstring, riduciCharsetCar)(JNIEnv *env, jobject o, jlong h, jstring text)
{
	(void)o; (void)h;
	char *t = jstr(env, text);
	jstring r = mkstr_free(env, reduce_charset(t));
	free(t);
	return r;
}

FN(jstring, codificaArticoloStrutturato)(JNIEnv *env, jobject o, jlong h, jstring code)
{
	(void)o;
	RT(h, mkstr(env, ""));
	char *c = jstr(env, code), *p = c;
	while (isspace((unsigned char)*p))
		p++;
	size_t l = strlen(p);
	while (l && isspace((unsigned char)p[l - 1]))
		p[--l] = 0;
	for (char *q = p; *q; q++)
		*q = toupper((unsigned char)*q);
	if (!l)
		set_err("Codice articolo vuoto");
	jstring r = mkstr(env, p);
	free(c);
	return r;
}

FN(jstring, isCodiceArticoloValido)(JNIEnv *env, jobject o, jlong h, jstring code)
{
	(void)o;
	RT(h, mkstr(env, ""));
	char *c = jstr(env, code);
	jstring r = mkstr_free(env, articolo_valido(rt, c));
	free(c);
	return r;
}

FN(jstring, getGooglemapsGeolocalUrl)(JNIEnv *env, jobject o, jlong h, jstring a, jstring b, jstring c, jstring d, jstring e, jstring f, jstring g)
{
	(void)o; (void)h;
	jstring in[7] = { a, b, c, d, e, f, g };
	char *p[7];
	for (int i = 0; i < 7; i++)
		p[i] = jstr(env, in[i]);
	jstring r = mkstr_free(env, maps_url((const char **)p));
	for (int i = 0; i < 7; i++)
		free(p[i]);
	return r;
}

/* ---- settings ---- */

FN(void, setLivelloLicenzaApp)(JNIEnv *env, jobject o, jlong h, jint level)
{
	(void)env; (void)o;
	RT(h, );
	rt->livelloLicenza = level;
}

FN(jint, setStorageDirs)(JNIEnv *env, jobject o, jlong h, jstring path)
{
	(void)o;
	RT(h, 1);
	copy_path(env, rt->storage, path);
	return 0;
}

FN(jint, setTempDir)(JNIEnv *env, jobject o, jlong h, jstring app, jstring db, jstring spx, jstring log)
{
	(void)o;
	RT(h, 1);
	copy_path(env, rt->tempApp, app);
	copy_path(env, rt->tempDb, db);
	copy_path(env, rt->tempSpx, spx);
	copy_path(env, rt->logDir, log);
	return 0;
}

FN(void, setGestioneSoloCampiNonVuoti)(JNIEnv *env, jobject o, jboolean b)
{
	(void)env; (void)o;
	g_soloNonVuoti = b;
}

FN(jstring, getSprixLogFilePath)(JNIEnv *env, jobject o, jlong h)
{
	(void)o;
	RT(h, mkstr(env, ""));
	char path[MX_PATH + 16] = "";
	if (rt->logDir[0])
		snprintf(path, sizeof path, "%s/sprix.log", rt->logDir);
	return mkstr(env, path);
}

FN(void, resetSprixLogFile)(JNIEnv *env, jobject o, jlong h)
{
	(void)env; (void)o;
	RT(h, );
	char path[MX_PATH + 16];
	snprintf(path, sizeof path, "%s/sprix.log", rt->logDir);
	if (rt->logDir[0]) {
		FILE *f = fopen(path, "w");
		if (f)
			fclose(f);
	}
}

/* ---- lists ---- */

FN(jint, cursorSprixPrepareArchTableExt)(JNIEnv *env, jobject o, jlong h, jlong list, jboolean accents, jstring arc, jstring table, jstring rowcol, jstring fetch, jstring filter)
{
	(void)o; (void)accents;
	RT(h, 1);
	char *a = jstr(env, arc), *t = jstr(env, table), *r = jstr(env, rowcol), *f = jstr(env, fetch), *fl = jstr(env, filter);
	int rc = list_prepare(env, rt, list, a, t, r, f, fl);
	free(a); free(t); free(r); free(f); free(fl);
	return rc;
}

static ListState *need_list(Runtime *rt, jlong list, int iter)
{
	ListState *l = list_find(rt, list, iter);
	if (!l)
		set_err("%s %lld non preparata", iter ? "Iterazione" : "Lista", (long long)list);
	return l;
}

FN(jint, cursorSprixFillArchTableExt)(JNIEnv *env, jobject o, jlong h, jlong list, jint block, jlong rows)
{
	(void)o;
	RT(h, 1);
	ListState *l = need_list(rt, list, 0);
	return l ? list_fill(env, rt, l, block, rows) : 1;
}

FN(jint, cursorLoadRecordByRowID)(JNIEnv *env, jobject o, jlong h, jlong list, jlong rowid)
{
	(void)env; (void)o;
	RT(h, 1);
	ListState *l = need_list(rt, list, 0);
	if (!l)
		return 1;
	mx_lock();
	rt->loadedArc = l->arc[0] ? l->arc : l->table;
	rt->loadedRowid = rowid;
	mx_unlock();
	return 0;
}

FN(void, cursorFreeRecordByRowID)(JNIEnv *env, jobject o, jlong h, jlong list)
{
	(void)env; (void)o; (void)list;
	RT(h, );
	mx_lock();
	rt->loadedArc = NULL;
	rt->loadedRowid = 0;
	mx_unlock();
}

FN(jint, cursorFreeArchTableExt)(JNIEnv *env, jobject o, jlong h, jlong list)
{
	(void)env; (void)o;
	RT(h, 1);
	ListState *l = list_find(rt, list, 0);
	if (!l)
		return 0;
	list_remove(rt, list, 0);
	return list_drop(rt, l);
}

static int read_slot(Runtime *rt, jlong handle, int iter, int slot)
{
	ListState *l = list_find(rt, handle, iter);
	if (slot < 0 || slot > 6) {
		set_err("Stato %d non valido", slot);
		return -1;
	}
	if (!l)
		return slot == 0 ? -1 : 0;
	return __atomic_load_n(&l->slots[slot], __ATOMIC_SEQ_CST);
}

static int write_slot(Runtime *rt, jlong handle, int iter, int slot, int value, int create)
{
	ListState *l = list_find(rt, handle, iter);
	if (!l && create)
		l = list_new(rt, handle, iter);
	if (!l)
		l = need_list(rt, handle, iter);
	if (!l)
		return 1;
	if (slot < 0 || slot > 6) {
		set_err("Stato %d non valido", slot);
		return 2;
	}
	__atomic_store_n(&l->slots[slot], value, __ATOMIC_SEQ_CST);
	return 0;
}

FN(jint, leggiValoreStatoStopTabExt)(JNIEnv *env, jobject o, jlong h, jlong list, jint slot)
{
	(void)env; (void)o;
	RT(h, -1);
	return read_slot(rt, list, 0, slot);
}

FN(jint, aggiornaValoreStatoStopTabExt)(JNIEnv *env, jobject o, jlong h, jlong list, jint slot, jint value)
{
	(void)env; (void)o;
	RT(h, 1);
	return write_slot(rt, list, 0, slot, value, 0);
}

FN(jint, azzeraStatoListaTabExt)(JNIEnv *env, jobject o, jlong h, jlong list)
{
	(void)env; (void)o;
	RT(h, 1);
	ListState *l = need_list(rt, list, 0);
	if (!l)
		return 1;
	for (int i = 0; i < 7; i++)
		__atomic_store_n(&l->slots[i], 0, __ATOMIC_SEQ_CST);
	l->err[0] = 0;
	return 0;
}

FN(jstring, leggiStringaErroreSuFillList)(JNIEnv *env, jobject o, jlong h, jlong list)
{
	(void)o;
	RT(h, mkstr(env, ""));
	ListState *l = list_find(rt, list, 0);
	if (!l)
		l = list_find(rt, list, 1);
	return mkstr(env, l ? l->err : "");
}

/* ---- ITERARC ---- */

FN(jint, iterarcStart)(JNIEnv *env, jobject o, jlong h, jlong lpm, jlong iter, jstring arc, jstring fetch, jstring filter, jint block)
{
	(void)o; (void)block;
	RT(h, 1);
	Module *m = mod_of(rt, lpm);
	if (!m)
		return 2;
	ListState *l = list_find(rt, iter, 1);
	if (!l)
		l = list_new(rt, iter, 1);
	for (int i = 0; i < 7; i++)
		if (i != 5)
			__atomic_store_n(&l->slots[i], 0, __ATOMIC_SEQ_CST);
	l->err[0] = 0;
	mx_lock();
	l->arc = jstr(env, arc);
	l->fetch = jstr(env, fetch);
	l->filter = jstr(env, filter);
	l->mod = m;
	mx_unlock();
	return iter_run(env, rt, m, l);
}

FN(jint, iterarcFree)(JNIEnv *env, jobject o, jlong h, jlong iter)
{
	(void)env; (void)o;
	RT(h, 1);
	list_remove(rt, iter, 1);
	return 0;
}

FN(jint, leggiValoreStatoIterArc)(JNIEnv *env, jobject o, jlong h, jlong iter, jint slot)
{
	(void)env; (void)o;
	RT(h, -1);
	return read_slot(rt, iter, 1, slot);
}

FN(jint, aggiornaValoreStatoStopIterArc)(JNIEnv *env, jobject o, jlong h, jlong iter, jint slot, jint value)
{
	(void)env; (void)o;
	RT(h, 1);
	return write_slot(rt, iter, 1, slot, value, 1);
}

/* ---- SRVSYNCDOC ---- */

FN(jint, getNumDocPerSRVSYNCDOC)(JNIEnv *env, jobject o, jlong h, jstring arc, jstring key)
{
	(void)o;
	RT(h, -1);
	char *a = jstr(env, arc), *k = jstr(env, key);
	int n = doc_num(rt, a, k);
	free(a);
	free(k);
	return n;
}

FN(jint, createJsonSuRecordMMPerSRVSYNCDOC)(JNIEnv *env, jobject o, jlong h, jlong lpm, jstring doc, jstring account, jint level, jboolean localOnly, jstring out)
{
	(void)o; (void)lpm;
	RT(h, 1);
	char *d = jstr(env, doc), *a = jstr(env, account), *w = jstr(env, out);
	int rc = doc_json(rt, d, a, level, localOnly, w);
	free(d); free(a); free(w);
	return rc;
}
