/* Stand-in engine mxlib_mobile: archives in SQLite (marc files, records, list tables, ITERARC, sync, documents). */
#include "engine.h"

#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

void now_stamp(char *out)
{
	time_t t = time(NULL);
	struct tm tm;
	localtime_r(&t, &tm);
	strftime(out, 16, "%Y%m%d%H%M%S", &tm);
}

char *sql_ident(const char *name)
{
	SBuf sb = {0};
	sb_addc(&sb, '"');
	for (; *name; name++) {
		if (*name == '"')
			sb_addc(&sb, '"');
		sb_addc(&sb, *name);
	}
	sb_addc(&sb, '"');
	return sb.buf;
}

sqlite3 *db_open(Runtime *rt)
{
	sqlite3 *db = NULL;
	if (!rt->db[0]) {
		set_err("Database non impostato");
		return NULL;
	}
	if (sqlite3_open_v2(rt->db, &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE, NULL) != SQLITE_OK) {
		set_err("Apertura database %s: %s", rt->db, db ? sqlite3_errmsg(db) : "?");
		sqlite3_close(db);
		return NULL;
	}
	sqlite3_busy_timeout(db, 10000);
	return db;
}

static int exec_sql(sqlite3 *db, const char *sql)
{
	char *msg = NULL;
	if (sqlite3_exec(db, sql, NULL, NULL, &msg) != SQLITE_OK) {
		set_err("SQL: %s (%s)", msg ? msg : "?", sql);
		sqlite3_free(msg);
		return 1;
	}
	return 0;
}

static sqlite3_stmt *prep(sqlite3 *db, const char *sql)
{
	sqlite3_stmt *st = NULL;
	if (sqlite3_prepare_v2(db, sql, -1, &st, NULL) != SQLITE_OK) {
		set_err("SQL: %s (%s)", sqlite3_errmsg(db), sql);
		return NULL;
	}
	return st;
}

/* runs a statement whose one parameter is a rowid */
static int exec_rowid(sqlite3 *db, const char *sql, long long rowid, const char *what)
{
	sqlite3_stmt *st = prep(db, sql);
	if (!st)
		return 1;
	sqlite3_bind_int64(st, 1, rowid);
	int rc = sqlite3_step(st) == SQLITE_DONE ? 0 : 1;
	if (rc)
		set_err("%s: %s", what, sqlite3_errmsg(db));
	sqlite3_finalize(st);
	return rc;
}

/* ---- marc files ---- */

typedef struct { char *section, *key, *value; } IniLine;

static int ini_read(const char *path, IniLine **out)
{
	char *text = read_file(path, NULL);
	if (!text)
		return -1;
	int n = 0;
	char section[256] = "";
	char *save = NULL;
	*out = NULL;
	for (char *line = strtok_r(text, "\r\n", &save); line; line = strtok_r(NULL, "\r\n", &save)) {
		while (isspace((unsigned char)*line))
			line++;
		if (*line == ';' || *line == '#' || !*line)
			continue;
		if (*line == '[') {
			char *e = strchr(line, ']');
			if (e)
				*e = 0;
			snprintf(section, sizeof section, "%s", line + 1);
			continue;
		}
		char *eq = strchr(line, '=');
		if (!eq)
			continue;
		*eq = 0;
		char *k = line, *v = eq + 1;
		size_t l = strlen(k);
		while (l && isspace((unsigned char)k[l - 1]))
			k[--l] = 0;
		while (isspace((unsigned char)*v))
			v++;
		l = strlen(v);
		while (l && isspace((unsigned char)v[l - 1]))
			v[--l] = 0;
		*out = realloc(*out, (n + 1) * sizeof(IniLine));
		(*out)[n].section = strdup(section);
		(*out)[n].key = strdup(k);
		(*out)[n].value = strdup(v);
		n++;
	}
	free(text);
	return n;
}

static const char *ini_get(IniLine *lines, int n, const char *section, const char *key)
{
	for (int i = 0; i < n; i++)
		if (!strcasecmp(lines[i].section, section) && !strcasecmp(lines[i].key, key))
			return lines[i].value;
	return NULL;
}

static char *dupor(const char *s, const char *def) { return strdup(s ? s : def); }

int marc_load(Runtime *rt, const char *code, const char *path)
{
	IniLine *lines;
	int n = ini_read(path, &lines);
	if (n < 0) {
		set_err("File MARC non trovato: %s", path);
		return 1;
	}
	Marc *mc = calloc(1, sizeof *mc);
	mc->code = strdup(code);
	mc->path = strdup(path);
	mc->tipo = dupor(ini_get(lines, n, "ID", "Tipo"), "A");
	mc->table = dupor(ini_get(lines, n, "Tabella_1", "Nome"), code);
	for (int f = 1;; f++) {
		char sec[64];
		snprintf(sec, sizeof sec, "Tabella_1_Campo_%d", f);
		const char *col = ini_get(lines, n, sec, "NomeColonna");
		if (!col)
			break;
		mc->fields = realloc(mc->fields, f * sizeof(Field));
		Field *fd = &mc->fields[f - 1];
		fd->col = strdup(col);
		fd->spxdiz = dupor(ini_get(lines, n, sec, "SpxDiz"), col);
		fd->spxstrut = dupor(ini_get(lines, n, sec, "SpxStrut"), "");
		fd->codice = dupor(ini_get(lines, n, sec, "Codice"), "");
		fd->tipo = dupor(ini_get(lines, n, sec, "TipoColonna"), "STRINGA");
		fd->tiposprix = dupor(ini_get(lines, n, sec, "TipoSprix"), fd->tipo);
		const char *s = ini_get(lines, n, sec, "NumCarColonna");
		fd->numcar = s ? atoi(s) : 0;
		s = ini_get(lines, n, sec, "NumDecColonna");
		fd->numdec = s ? atoi(s) : 0;
		s = ini_get(lines, n, sec, "NumCarPass");
		fd->numcarpass = s ? atoi(s) : fd->numcar;
		mc->nfields = f;
	}
	const char *key = ini_get(lines, n, "Tabella_1", "Chiave");
	mc->keycol = strdup(key ? key : mc->nfields ? mc->fields[0].col : "");
	for (int i = 0; i < n; i++) {
		free(lines[i].section);
		free(lines[i].key);
		free(lines[i].value);
	}
	free(lines);
	if (!mc->nfields) {
		set_err("Archivio %s senza campi: %s", code, path);
		return 1;
	}
	mx_lock();
	mc->next = rt->marcs;
	rt->marcs = mc;
	mx_unlock();
	return 0;
}

Marc *marc_find(Runtime *rt, const char *name)
{
	Marc *r = NULL;
	mx_lock();
	for (Marc *m = rt->marcs; m && !r; m = m->next)
		if (!strcasecmp(m->code, name) || !strcasecmp(m->table, name))
			r = m;
	mx_unlock();
	return r;
}

static Marc *marc_need(Runtime *rt, const char *name)
{
	Marc *m = marc_find(rt, name ? name : "");
	if (!m)
		set_err("Archivio '%s' non trovato", name ? name : "");
	return m;
}

static int is_num_field(const Field *f)
{
	return !strcasecmp(f->tipo, "NUMERO") || !strcasecmp(f->tipo, "PROGR");
}

/* a STRINGA field has a column <col>_STRCONV beside it, its copy without accents, which the app's
   list search and order read */
static int is_strconv_field(const Field *f)
{
	return !strcasecmp(f->tipo, "STRINGA");
}

static char *strconv_ident(const char *col)
{
	SBuf sb = {0};
	sb_printf(&sb, "%s_STRCONV", col);
	char *r = sql_ident(sb.buf);
	free(sb.buf);
	return r;
}

static Field *field_of(Marc *m, const char *name)
{
	for (int i = 0; i < m->nfields; i++)
		if (!strcasecmp(m->fields[i].col, name))
			return &m->fields[i];
	for (int i = 0; i < m->nfields; i++)
		if (!strcasecmp(m->fields[i].spxdiz, name) || !strcasecmp(m->fields[i].spxstrut, name) ||
		    (m->fields[i].codice[0] && !strcasecmp(m->fields[i].codice, name)))
			return &m->fields[i];
	return NULL;
}

static int column_exists(sqlite3 *db, const char *table, const char *col)
{
	char *t = sql_ident(table);
	char sql[512];
	snprintf(sql, sizeof sql, "PRAGMA table_info(%s)", t);
	free(t);
	sqlite3_stmt *st = prep(db, sql);
	int found = 0;
	while (st && sqlite3_step(st) == SQLITE_ROW)
		if (!strcasecmp((const char *)sqlite3_column_text(st, 1), col))
			found = 1;
	sqlite3_finalize(st);
	return found;
}

static int table_exists(sqlite3 *db, const char *table)
{
	sqlite3_stmt *st = prep(db, "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?");
	if (!st)
		return 0;
	sqlite3_bind_text(st, 1, table, -1, SQLITE_TRANSIENT);
	int r = sqlite3_step(st) == SQLITE_ROW;
	sqlite3_finalize(st);
	return r;
}


int marc_create_tables(Runtime *rt)
{
	sqlite3 *db = db_open(rt);
	if (!db)
		return 1;
	int rc = 0;
	mx_lock();
	Marc *first = rt->marcs; /* marcs are only ever prepended: the list from here on stays */
	mx_unlock();
	for (Marc *m = first; m && !rc; m = m->next) {
		char *t = sql_ident(m->table);
		SBuf sb = {0};
		sb_printf(&sb, "CREATE TABLE IF NOT EXISTS %s (IST_CHIAVE TEXT UNIQUE, IST_CREATODA TEXT DEFAULT 'R', IST_OPLOCALE TEXT DEFAULT '', IST_DATAMOD TEXT DEFAULT ''", t);
		for (int i = 0; i < m->nfields; i++) {
			char *c = sql_ident(m->fields[i].col);
			sb_printf(&sb, ", %s %s", c, is_num_field(&m->fields[i]) ? "NUMERIC" : "TEXT");
			free(c);
			if (is_strconv_field(&m->fields[i])) {
				c = strconv_ident(m->fields[i].col);
				sb_printf(&sb, ", %s TEXT", c);
				free(c);
			}
		}
		sb_add(&sb, ")");
		rc = exec_sql(db, sb.buf);
		free(sb.buf);
		for (int i = 0; i < m->nfields && !rc; i++) {
			if (!column_exists(db, m->table, m->fields[i].col)) {
				char *c = sql_ident(m->fields[i].col);
				char sql[512];
				snprintf(sql, sizeof sql, "ALTER TABLE %s ADD COLUMN %s %s", t, c, is_num_field(&m->fields[i]) ? "NUMERIC" : "TEXT");
				free(c);
				rc = exec_sql(db, sql);
			}
			char conv[300];
			snprintf(conv, sizeof conv, "%s_STRCONV", m->fields[i].col);
			if (!rc && is_strconv_field(&m->fields[i]) && !column_exists(db, m->table, conv)) {
				char *c = sql_ident(conv);
				char sql[512];
				snprintf(sql, sizeof sql, "ALTER TABLE %s ADD COLUMN %s TEXT", t, c);
				free(c);
				rc = exec_sql(db, sql);
			}
		}
		free(t);
	}
	sqlite3_close(db);
	return rc;
}

static long long count_rows(sqlite3 *db, const char *table, const char *where)
{
	char *t = sql_ident(table);
	char sql[512];
	snprintf(sql, sizeof sql, "SELECT COUNT(*) FROM %s%s", t, where);
	free(t);
	sqlite3_stmt *st = prep(db, sql);
	long long n = -1;
	if (st && sqlite3_step(st) == SQLITE_ROW)
		n = sqlite3_column_int64(st, 0);
	sqlite3_finalize(st);
	return n;
}

int marc_status(Runtime *rt, const char *path)
{
	sqlite3 *db = db_open(rt);
	if (!db)
		return 1;
	JVal *root = json_new(J_OBJ), *arr = json_new(J_ARR);
	json_add(root, "Archivi", arr);
	mx_lock();
	Marc *first = rt->marcs;
	mx_unlock();
	for (Marc *m = first; m; m = m->next) {
		JVal *o = json_new(J_OBJ);
		json_add(o, "Nome", json_str(m->code));
		json_add(o, "Tipo", json_str(m->tipo));
		json_add(o, "NumRecord", json_num(table_exists(db, m->table) ? (double)count_rows(db, m->table, "") : -1));
		json_add(arr, NULL, o);
	}
	sqlite3_close(db);
	int ok = json_write_file(path, root);
	json_free(root);
	if (!ok) {
		set_err("Scrittura %s non riuscita", path);
		return 1;
	}
	return 0;
}

/* ---- records ---- */

char *record_field(ExecCtx *ctx, const char *col, int *isnum, double *num)
{
	*isnum = 0;
	if (!ctx->arc || ctx->rowid <= 0)
		return strdup("");
	sqlite3 *db = ctx_db(ctx);
	if (!db)
		return strdup("");
	const char *name = col;
	Marc *m = marc_find(ctx->rt, ctx->arc);
	Field *f = m ? field_of(m, col) : NULL;
	if (f)
		name = f->col;
	char *t = sql_ident(m ? m->table : ctx->arc), *c = sql_ident(name);
	char sql[512];
	snprintf(sql, sizeof sql, "SELECT %s FROM %s WHERE rowid=?", c, t);
	free(t);
	free(c);
	sqlite3_stmt *st = NULL;
	char *r = NULL;
	if (sqlite3_prepare_v2(db, sql, -1, &st, NULL) == SQLITE_OK) {
		sqlite3_bind_int64(st, 1, ctx->rowid);
		if (sqlite3_step(st) == SQLITE_ROW) {
			int type = sqlite3_column_type(st, 0);
			if (type == SQLITE_INTEGER || type == SQLITE_FLOAT) {
				*isnum = 1;
				*num = sqlite3_column_double(st, 0);
			} else if (type != SQLITE_NULL)
				r = strdup((const char *)sqlite3_column_text(st, 0));
		}
	}
	sqlite3_finalize(st);
	return r ? r : strdup("");
}

static long long key_rowid(sqlite3 *db, Marc *m, const char *key, char *op, char *creato)
{
	char *t = sql_ident(m->table);
	char sql[512];
	snprintf(sql, sizeof sql, "SELECT rowid, IST_OPLOCALE, IST_CREATODA FROM %s WHERE IST_CHIAVE=?", t);
	free(t);
	sqlite3_stmt *st = prep(db, sql);
	long long r = 0;
	if (!st)
		return -1;
	sqlite3_bind_text(st, 1, key, -1, SQLITE_TRANSIENT);
	if (sqlite3_step(st) == SQLITE_ROW) {
		r = sqlite3_column_int64(st, 0);
		if (op)
			snprintf(op, 4, "%s", sqlite3_column_text(st, 1) ? (const char *)sqlite3_column_text(st, 1) : "");
		if (creato)
			snprintf(creato, 4, "%s", sqlite3_column_text(st, 2) ? (const char *)sqlite3_column_text(st, 2) : "");
	}
	sqlite3_finalize(st);
	return r;
}

static void bind_value(sqlite3_stmt *st, int i, const Field *f, int isnum, double num, const char *s)
{
	if (f && is_num_field(f)) {
		if (isnum)
			sqlite3_bind_double(st, i, num);
		else
			sqlite3_bind_double(st, i, strtod(s ? s : "", NULL));
	} else
		sqlite3_bind_text(st, i, s ? s : "", -1, SQLITE_TRANSIENT);
}

/* sets columns of one row; meta: creato (NULL keeps), op */
static int row_update(sqlite3 *db, Marc *m, long long rowid, int n, char **cols, char **vals, int *isnum, double *nums,
                      const char *creato, const char *op, const char *newkey)
{
	SBuf sb = {0};
	char *t = sql_ident(m->table);
	char stamp[16];
	now_stamp(stamp);
	sb_printf(&sb, "UPDATE %s SET IST_OPLOCALE=?, IST_DATAMOD=?", t);
	free(t);
	Field **fs = calloc(n + 1, sizeof(Field *));
	for (int i = 0; i < n; i++) {
		fs[i] = field_of(m, cols[i]);
		if (!fs[i]) {
			set_err("Campo '%s' non presente nell'archivio %s", cols[i], m->code);
			free(fs);
			free(sb.buf);
			return 1;
		}
		char *c = sql_ident(fs[i]->col);
		sb_printf(&sb, ", %s=?", c);
		free(c);
		if (is_strconv_field(fs[i])) {
			c = strconv_ident(fs[i]->col);
			sb_printf(&sb, ", %s=?", c);
			free(c);
		}
	}
	if (creato)
		sb_add(&sb, ", IST_CREATODA=?");
	Field *kf = newkey ? field_of(m, m->keycol) : NULL;
	if (newkey) {
		char *c = sql_ident(m->keycol);
		sb_printf(&sb, ", IST_CHIAVE=?, %s=?", c);
		free(c);
		if (kf && is_strconv_field(kf)) {
			c = strconv_ident(kf->col);
			sb_printf(&sb, ", %s=?", c);
			free(c);
		}
	}
	sb_add(&sb, " WHERE rowid=?");
	sqlite3_stmt *st = prep(db, sb.buf);
	free(sb.buf);
	if (!st) {
		free(fs);
		return 1;
	}
	int b = 1;
	sqlite3_bind_text(st, b++, op, -1, SQLITE_TRANSIENT);
	sqlite3_bind_text(st, b++, stamp, -1, SQLITE_TRANSIENT);
	for (int i = 0; i < n; i++) {
		bind_value(st, b++, fs[i], isnum ? isnum[i] : 0, nums ? nums[i] : 0, vals[i]);
		if (is_strconv_field(fs[i]))
			sqlite3_bind_text(st, b++, reduce_charset(vals[i] ? vals[i] : ""), -1, free);
	}
	if (creato)
		sqlite3_bind_text(st, b++, creato, -1, SQLITE_TRANSIENT);
	if (newkey) {
		sqlite3_bind_text(st, b++, newkey, -1, SQLITE_TRANSIENT);
		bind_value(st, b++, kf, 0, 0, newkey);
		if (kf && is_strconv_field(kf))
			sqlite3_bind_text(st, b++, reduce_charset(newkey), -1, free);
	}
	sqlite3_bind_int64(st, b, rowid);
	int rc = sqlite3_step(st) == SQLITE_DONE ? 0 : 1;
	if (rc)
		set_err("Scrittura record %s: %s", m->code, sqlite3_errmsg(db));
	sqlite3_finalize(st);
	free(fs);
	return rc;
}

static long long row_insert(sqlite3 *db, Marc *m, const char *key, const char *creato, const char *op)
{
	char *t = sql_ident(m->table), *c = sql_ident(m->keycol);
	Field *kf = field_of(m, m->keycol);
	int conv = kf && is_strconv_field(kf);
	char *cc = conv ? strconv_ident(kf->col) : NULL;
	char sql[512], stamp[16];
	now_stamp(stamp);
	snprintf(sql, sizeof sql, "INSERT INTO %s (IST_CHIAVE, IST_CREATODA, IST_OPLOCALE, IST_DATAMOD, %s%s%s) VALUES (?,?,?,?,?%s)", t, c,
	         conv ? ", " : "", conv ? cc : "", conv ? ",?" : "");
	free(t);
	free(c);
	free(cc);
	sqlite3_stmt *st = prep(db, sql);
	if (!st)
		return -1;
	sqlite3_bind_text(st, 1, key, -1, SQLITE_TRANSIENT);
	sqlite3_bind_text(st, 2, creato, -1, SQLITE_TRANSIENT);
	sqlite3_bind_text(st, 3, op, -1, SQLITE_TRANSIENT);
	sqlite3_bind_text(st, 4, stamp, -1, SQLITE_TRANSIENT);
	bind_value(st, 5, kf, 0, 0, key);
	if (conv)
		sqlite3_bind_text(st, 6, reduce_charset(key), -1, free);
	long long r = sqlite3_step(st) == SQLITE_DONE ? sqlite3_last_insert_rowid(db) : -1;
	if (r < 0)
		set_err("Inserimento record %s '%s': %s", m->code, key, sqlite3_errmsg(db));
	sqlite3_finalize(st);
	return r;
}

int rec_write(ExecCtx *ctx, const char *arc, const char *key, int n, char **cols, char **vals, int *isnum, double *nums)
{
	Marc *m = marc_need(ctx->rt, arc);
	sqlite3 *db = m ? ctx_db(ctx) : NULL;
	if (!db)
		return 1;
	char op[4] = "", creato[4] = "";
	char tmpkey[64];
	long long rowid = key[0] ? key_rowid(db, m, key, op, creato) : 0;
	if (rowid < 0)
		return 1;
	const char *newop = "M";
	if (!rowid) {
		const char *cr = "L";
		if (!key[0]) {
			char *t = sql_ident(m->table);
			char sql[256];
			snprintf(sql, sizeof sql, "SELECT IFNULL(MAX(rowid),0)+1 FROM %s", t);
			free(t);
			sqlite3_stmt *st = prep(db, sql);
			long long next = st && sqlite3_step(st) == SQLITE_ROW ? sqlite3_column_int64(st, 0) : 1;
			sqlite3_finalize(st);
			snprintf(tmpkey, sizeof tmpkey, "*%lld", next);
			key = tmpkey;
			cr = "A";
		}
		rowid = row_insert(db, m, key, cr, "I");
		if (rowid < 0)
			return 1;
		newop = "I";
	} else if (!strcmp(op, "I"))
		newop = "I";
	if (row_update(db, m, rowid, n, cols, vals, isnum, nums, NULL, newop, NULL))
		return 1;
	ctx->arc = m->code;
	ctx->rowid = rowid;
	return 0;
}

int rec_delete(ExecCtx *ctx, const char *arc, const char *key)
{
	Marc *m = marc_need(ctx->rt, arc);
	sqlite3 *db = m ? ctx_db(ctx) : NULL;
	if (!db)
		return 1;
	char op[4] = "", creato[4] = "";
	long long rowid = key_rowid(db, m, key, op, creato);
	if (rowid <= 0) {
		if (!rowid)
			set_err("Record '%s' non trovato nell'archivio %s", key, m->code);
		return 1;
	}
	char *t = sql_ident(m->table);
	char sql[512];
	/* a record the server never had goes at once; any other one stays as a deletion to send */
	if (!strcmp(op, "I") || !strcasecmp(m->tipo, "T"))
		snprintf(sql, sizeof sql, "DELETE FROM %s WHERE rowid=?", t);
	else
		snprintf(sql, sizeof sql, "UPDATE %s SET IST_OPLOCALE='C' WHERE rowid=?", t);
	free(t);
	int rc = exec_rowid(db, sql, rowid, "Cancellazione record");
	if (ctx->rowid == rowid)
		ctx->rowid = 0;
	return rc;
}

int rec_get(ExecCtx *ctx, const char *arc, const char *key)
{
	Marc *m = marc_need(ctx->rt, arc);
	sqlite3 *db = m ? ctx_db(ctx) : NULL;
	if (!db)
		return 1;
	char op[4] = "";
	long long rowid = key_rowid(db, m, key, op, NULL);
	if (rowid <= 0 || !strcmp(op, "C")) {
		if (rowid >= 0)
			set_err("Record '%s' non trovato nell'archivio %s", key, m->code);
		return 1;
	}
	ctx->arc = m->code;
	ctx->rowid = rowid;
	return 0;
}

/* ---- list tables and ITERARC ---- */

ListState *list_find(Runtime *rt, jlong handle, int iter)
{
	ListState *r = NULL;
	mx_lock();
	for (ListState *l = rt->lists; l && !r; l = l->next)
		if (l->handle == handle && l->iter == iter)
			r = l;
	mx_unlock();
	return r;
}

void list_remove(Runtime *rt, jlong handle, int iter)
{
	mx_lock();
	for (ListState **p = &rt->lists; *p; p = &(*p)->next)
		if ((*p)->handle == handle && (*p)->iter == iter) {
			*p = (*p)->next; /* the state itself stays: a worker may still read it */
			break;
		}
	mx_unlock();
}

ListState *list_new(Runtime *rt, jlong handle, int iter)
{
	list_remove(rt, handle, iter);
	ListState *l = calloc(1, sizeof *l);
	l->handle = handle;
	l->iter = iter;
	mx_lock();
	l->next = rt->lists;
	rt->lists = l;
	mx_unlock();
	return l;
}

static int ext_count(Module *m) { return (int)var_get_num(m, "2024", 0, 0, 0); }

static char *ext_col(Module *m, int j)
{
	char *n = var_get_str(m, "1890", j, 0, 0);
	if (!n[0]) {
		free(n);
		n = malloc(32);
		snprintf(n, 32, "_WLNMFLDEXT_%d", j);
	}
	return n;
}

static int add_column(sqlite3 *db, const char *table, const char *col)
{
	if (column_exists(db, table, col))
		return 0;
	char *t = sql_ident(table), *c = sql_ident(col);
	char sql[512];
	snprintf(sql, sizeof sql, "ALTER TABLE %s ADD COLUMN %s", t, c);
	free(t);
	free(c);
	return exec_sql(db, sql);
}

int list_prepare(JNIEnv *env, Runtime *rt, jlong handle, const char *arc, const char *table, const char *rowcol, const char *fetch, const char *filter)
{
	Module *m = current_module() ? current_module() : rt->main;
	if (!m) {
		set_err("Nessun modulo caricato");
		return 1;
	}
	if (arc[0] && !marc_need(rt, arc))
		return 1;
	sqlite3 *db = db_open(rt);
	if (!db)
		return 1;
	char *t = sql_ident(table);
	SBuf sb = {0};
	sb_printf(&sb, "DROP TABLE IF EXISTS %s", t);
	int rc = exec_sql(db, sb.buf);
	sb.len = 0;
	if (arc[0]) {
		char *r = sql_ident(rowcol);
		sb_printf(&sb, "CREATE TABLE %s (%s INTEGER", t, r);
		free(r);
		for (int j = 1; j <= ext_count(m); j++) {
			char *n = ext_col(m, j), *c = sql_ident(n);
			sb_printf(&sb, ", %s", c);
			free(n);
			free(c);
		}
	} else {
		sb_printf(&sb, "CREATE TABLE %s (_WLVALICO TEXT", t);
		for (int i = 1; i <= (int)var_get_num(m, "1882", 0, 0, 0); i++)
			sb_printf(&sb, ", _WLNMFLD_%d", i);
	}
	sb_add(&sb, ")");
	if (!rc)
		rc = exec_sql(db, sb.buf);
	free(sb.buf);
	free(t);
	sqlite3_close(db);
	if (rc)
		return rc;
	ListState *l = list_new(rt, handle, 0);
	l->arc = strdup(arc);
	l->table = strdup(table);
	l->rowcol = strdup(rowcol);
	l->fetch = strdup(fetch);
	l->filter = strdup(filter);
	l->mod = m;
	(void)env;
	return 0;
}

static int slot(ListState *l, int i) { return __atomic_load_n(&l->slots[i], __ATOMIC_SEQ_CST); }
static void slot_set(ListState *l, int i, int v) { __atomic_store_n(&l->slots[i], v, __ATOMIC_SEQ_CST); }

/* runs the label if the module has it; returns 1 on error, sets *skip */
static int run_for_record(ExecCtx *ctx, const char *label, int *skip)
{
	Label *lb = find_label(ctx->mod, label);
	if (!lb)
		return 0;
	ctx->skip = 0;
	int rc = run_label(ctx, lb);
	if (ctx->skip)
		*skip = 1;
	return rc;
}

static void fail_list(ListState *l)
{
	snprintf(l->err, sizeof l->err, "%s", get_err());
	slot_set(l, 6, 1);
}

int list_fill(JNIEnv *env, Runtime *rt, ListState *l, int block, long long rows)
{
	sqlite3 *db = db_open(rt);
	if (!db)
		return 1;
	ExecCtx ctx = { env, rt, l->mod, NULL, 0, 0, 0, db, 0 };
	char *t = sql_ident(l->table);
	SBuf sb = {0};
	int rc = 0;
	sb_printf(&sb, "DELETE FROM %s", t);
	rc = exec_sql(db, sb.buf);
	for (int i = 0; i < 6; i++)
		slot_set(l, i, 0);
	l->err[0] = 0;
	sqlite3_stmt *list = NULL;
	Marc *m = NULL;
	int next = 0;
	if (!rc && l->arc[0]) {
		m = marc_need(rt, l->arc);
		if (!m)
			rc = 1;
		else {
			char *a = sql_ident(m->table);
			long long n = count_rows(db, m->table, " WHERE IST_OPLOCALE<>'C'");
			slot_set(l, 0, (int)n);
			sb.len = 0;
			sb_printf(&sb, "SELECT rowid FROM %s WHERE IST_OPLOCALE<>'C' ORDER BY rowid", a);
			free(a);
			list = prep(db, sb.buf);
			rc = !list;
		}
	} else if (!rc)
		slot_set(l, 0, (int)rows);
	if (!rc)
		rc = exec_sql(db, "BEGIN");
	for (long long r = 1; !rc; r++) {
		if (slot(l, 5) == 1) {
			slot_set(l, 4, 1);
			break;
		}
		int skip = 0;
		sb.len = 0;
		if (m) {
			if (sqlite3_step(list) != SQLITE_ROW)
				break;
			ctx.arc = m->code;
			ctx.rowid = sqlite3_column_int64(list, 0);
			rc = run_for_record(&ctx, l->filter, &skip);
			if (!rc && !skip)
				rc = run_for_record(&ctx, l->fetch, &skip);
			if (rc)
				break;
			int ne = ext_count(l->mod);
			char *rcn = sql_ident(l->rowcol);
			sb_printf(&sb, "INSERT INTO %s (%s", t, rcn);
			free(rcn);
			for (int j = 1; j <= ne; j++) {
				char *n = ext_col(l->mod, j);
				rc = add_column(db, l->table, n);
				char *c = sql_ident(n);
				sb_printf(&sb, ", %s", c);
				free(n);
				free(c);
			}
			sb_add(&sb, ") VALUES (?");
			for (int j = 1; j <= ne; j++)
				sb_add(&sb, ", ?");
			sb_add(&sb, ")");
			if (!skip && !rc) {
				sqlite3_stmt *ins = prep(db, sb.buf);
				rc = !ins;
				if (ins) {
					sqlite3_bind_int64(ins, 1, ctx.rowid);
					for (int j = 1; j <= ne; j++) {
						char *v = var_get_str(l->mod, "2025", j, 0, 0);
						sqlite3_bind_text(ins, j + 1, v, -1, SQLITE_TRANSIENT);
						free(v);
					}
					if (sqlite3_step(ins) != SQLITE_DONE) {
						set_err("Lista %s: %s", l->table, sqlite3_errmsg(db));
						rc = 1;
					}
					sqlite3_finalize(ins);
				}
			}
		} else {
			if (r > rows)
				break;
			var_set_num(l->mod, "1889", 0, 0, 0, (double)r);
			var_set_str(l->mod, "2153", 0, 0, 0, "");
			rc = run_for_record(&ctx, l->fetch, &skip);
			if (rc)
				break;
			int nf = var_max_dim1(l->mod, "1888");
			sb_printf(&sb, "INSERT INTO %s (_WLVALICO", t);
			for (int i = 1; i <= nf; i++) {
				char c[32];
				snprintf(c, sizeof c, "_WLNMFLD_%d", i);
				rc = rc ? rc : add_column(db, l->table, c);
				sb_printf(&sb, ", %s", c);
			}
			sb_add(&sb, ") VALUES (?");
			for (int i = 1; i <= nf; i++)
				sb_add(&sb, ", ?");
			sb_add(&sb, ")");
			if (!skip && !rc) {
				sqlite3_stmt *ins = prep(db, sb.buf);
				rc = !ins;
				if (ins) {
					char *v = var_get_str(l->mod, "2153", 0, 0, 0);
					sqlite3_bind_text(ins, 1, v, -1, SQLITE_TRANSIENT);
					free(v);
					for (int i = 1; i <= nf; i++) {
						v = var_get_str(l->mod, "1888", i, 0, 0);
						sqlite3_bind_text(ins, i + 1, v, -1, SQLITE_TRANSIENT);
						free(v);
					}
					if (sqlite3_step(ins) != SQLITE_DONE) {
						set_err("Lista %s: %s", l->table, sqlite3_errmsg(db));
						rc = 1;
					}
					sqlite3_finalize(ins);
				}
			}
		}
		if (rc)
			break;
		slot_set(l, 1, slot(l, 1) + 1);
		if (!skip)
			slot_set(l, 2, slot(l, 2) + 1);
		if (block > 0 && ++next >= block) {
			next = 0;
			rc = exec_sql(db, "COMMIT") || exec_sql(db, "BEGIN");
		}
	}
	sqlite3_finalize(list);
	if (rc) {
		fail_list(l);
		sqlite3_exec(db, "ROLLBACK", NULL, NULL, NULL);
	} else {
		rc = exec_sql(db, "COMMIT");
		if (!rc && slot(l, 4) != 1)
			slot_set(l, 3, 1);
	}
	free(t);
	free(sb.buf);
	sqlite3_close(db);
	return rc;
}

int list_drop(Runtime *rt, ListState *l)
{
	sqlite3 *db = db_open(rt);
	if (!db)
		return 1;
	char *t = sql_ident(l->table);
	char sql[512];
	snprintf(sql, sizeof sql, "DROP TABLE IF EXISTS %s", t);
	free(t);
	int rc = exec_sql(db, sql);
	sqlite3_close(db);
	return rc;
}

int iter_run(JNIEnv *env, Runtime *rt, Module *mod, ListState *l)
{
	Marc *m = marc_need(rt, l->arc);
	sqlite3 *db = m ? db_open(rt) : NULL;
	if (!db) {
		fail_list(l);
		return 1;
	}
	ExecCtx ctx = { env, rt, mod, m->code, 0, 0, 0, db, 0 };
	char *a = sql_ident(m->table);
	char sql[512];
	snprintf(sql, sizeof sql, "SELECT rowid FROM %s WHERE IST_OPLOCALE<>'C' ORDER BY rowid", a);
	free(a);
	slot_set(l, 0, (int)count_rows(db, m->table, " WHERE IST_OPLOCALE<>'C'"));
	/* the rows are read first: ITER labels may write the archive */
	sqlite3_stmt *st = prep(db, sql);
	long long *rows = NULL;
	int n = 0, rc = !st;
	while (st && sqlite3_step(st) == SQLITE_ROW) {
		rows = realloc(rows, (n + 1) * sizeof *rows);
		rows[n++] = sqlite3_column_int64(st, 0);
	}
	sqlite3_finalize(st);
	for (int i = 0; i < n && !rc; i++) {
		if (slot(l, 5) == 1) {
			slot_set(l, 4, 1);
			break;
		}
		int skip = 0;
		ctx.rowid = rows[i];
		rc = run_for_record(&ctx, l->filter, &skip);
		if (!rc && !skip)
			rc = run_for_record(&ctx, l->fetch, &skip);
		slot_set(l, 1, slot(l, 1) + 1);
		if (!rc && !skip)
			slot_set(l, 2, slot(l, 2) + 1);
	}
	free(rows);
	ctx_close_db(&ctx);
	sqlite3_close(db);
	if (rc)
		fail_list(l);
	else if (slot(l, 4) != 1)
		slot_set(l, 3, 1);
	return rc;
}

/* ---- sync ---- */

static JVal *read_array(const char *file, const char *array, JVal **root)
{
	char err[256];
	*root = json_read_file(file, err, sizeof err);
	if (!*root) {
		set_err("%s", err);
		return NULL;
	}
	return json_get(*root, array);
}

static const char *item_key(JVal *it, const char *member, char *tmp)
{
	if (it->type == J_STR || it->type == J_NUM)
		return json_text(it, tmp, 64);
	return json_text(json_get(it, member), tmp, 64);
}

static int begin(sqlite3 *db) { return exec_sql(db, "BEGIN"); }
static int finish(sqlite3 *db, int rc)
{
	if (rc)
		sqlite3_exec(db, "ROLLBACK", NULL, NULL, NULL);
	else
		rc = exec_sql(db, "COMMIT");
	sqlite3_close(db);
	return rc;
}

static int write_out(JVal *items, const char *array, const char *fileIn, const char *fileOut)
{
	JVal *root = NULL;
	if (fileIn && fileIn[0])
		root = json_read_file(fileIn, NULL, 0);
	if (!root || root->type != J_OBJ) {
		json_free(root);
		root = json_new(J_OBJ);
	}
	json_set(root, array, items);
	int ok = json_write_file(fileOut, root);
	json_free(root);
	if (!ok)
		set_err("Scrittura %s non riuscita", fileOut);
	return !ok;
}

/* The archive, the items of array in file and the database that a sync step works on; NULL, holding
 * nothing, when one of them is missing. */
static sqlite3 *sync_open(Runtime *rt, const char *arc, const char *array, const char *file, Marc **m, JVal **root, JVal **items)
{
	*m = marc_need(rt, arc);
	if (!*m)
		return NULL;
	*items = read_array(file, array, root);
	if (!*root)
		return NULL;
	sqlite3 *db = db_open(rt);
	if (!db)
		json_free(*root);
	return db;
}

int sync_put(Runtime *rt, const char *arc, int replaceAll, int whole, const char *array, const char *file)
{
	Marc *m;
	JVal *root, *items;
	sqlite3 *db = sync_open(rt, arc, array, file, &m, &root, &items);
	if (!db)
		return 1;
	int rc = begin(db);
	if (!rc && replaceAll) {
		char *t = sql_ident(m->table);
		char sql[256];
		snprintf(sql, sizeof sql, "DELETE FROM %s", t);
		free(t);
		rc = exec_sql(db, sql);
	}
	for (JVal *it = items ? items->child : NULL; it && !rc; it = it->next) {
		char tk[64], tn[64];
		const char *key = item_key(it, "Chiave", tk);
		const char *nk = json_text(json_get(it, "ChiaveNuova"), tn, sizeof tn);
		JVal *campi = json_get(it, "Campi");
		if (!key[0])
			continue;
		long long rowid = key_rowid(db, m, key, NULL, NULL);
		if (rowid < 0) {
			rc = 1;
			break;
		}
		const char *target = nk[0] ? nk : key;
		if (nk[0] && strcmp(nk, key)) {
			long long other = key_rowid(db, m, nk, NULL, NULL);
			if (other > 0 && rowid > 0 && other != rowid) {
				char *t = sql_ident(m->table);
				char sql[256];
				snprintf(sql, sizeof sql, "DELETE FROM %s WHERE rowid=?", t);
				free(t);
				rc = exec_rowid(db, sql, other, "Cancellazione record");
			} else if (other > 0)
				rowid = other;
		}
		if (!rowid) {
			if (!whole || !campi)
				continue;
			rowid = row_insert(db, m, target, "R", "");
			if (rowid < 0) {
				rc = 1;
				break;
			}
		}
		int n = json_len(campi), k = 0;
		char **cols = calloc(m->nfields + n + 1, sizeof(char *)), **vals = calloc(m->nfields + n + 1, sizeof(char *));
		int *isnum = calloc(m->nfields + n + 1, sizeof(int));
		double *nums = calloc(m->nfields + n + 1, sizeof(double));
		char (*tmp)[64] = calloc(m->nfields + n + 1, 64);
		for (JVal *c = campi ? campi->child : NULL; c; c = c->next) {
			if (!c->key || !field_of(m, c->key))
				continue;
			cols[k] = c->key;
			isnum[k] = c->type == J_NUM;
			nums[k] = c->num;
			vals[k] = (char *)json_text(c, tmp[k], 64);
			k++;
		}
		if (whole && campi) /* whole records: the fields not given are emptied */
			for (int i = 0; i < m->nfields; i++) {
				int given = 0;
				for (int j = 0; j < k && !given; j++)
					given = field_of(m, cols[j]) == &m->fields[i];
				if (!given && strcasecmp(m->fields[i].col, m->keycol)) {
					cols[k] = m->fields[i].col;
					vals[k] = "";
					k++;
				}
			}
		rc = row_update(db, m, rowid, k, cols, vals, isnum, nums, "R", "", target);
		free(cols);
		free(vals);
		free(isnum);
		free(nums);
		free(tmp);
	}
	json_free(root);
	return finish(db, rc);
}

static int delete_key(sqlite3 *db, Marc *m, const char *key)
{
	char *t = sql_ident(m->table);
	char sql[256];
	snprintf(sql, sizeof sql, "DELETE FROM %s WHERE IST_CHIAVE=?", t);
	free(t);
	sqlite3_stmt *st = prep(db, sql);
	if (!st)
		return 1;
	sqlite3_bind_text(st, 1, key, -1, SQLITE_TRANSIENT);
	int rc = sqlite3_step(st) == SQLITE_DONE ? 0 : 1;
	if (rc)
		set_err("Cancellazione %s: %s", key, sqlite3_errmsg(db));
	sqlite3_finalize(st);
	return rc;
}

int sync_del(Runtime *rt, const char *arc, const char *array, const char *file)
{
	Marc *m;
	JVal *root, *items;
	sqlite3 *db = sync_open(rt, arc, array, file, &m, &root, &items);
	if (!db)
		return 1;
	int rc = begin(db);
	for (JVal *it = items ? items->child : NULL; it && !rc; it = it->next) {
		char tk[64];
		rc = delete_key(db, m, item_key(it, "Chiave", tk));
	}
	json_free(root);
	return finish(db, rc);
}

static JVal *record_json(sqlite3_stmt *st, Marc *m, int first)
{
	JVal *o = json_new(J_OBJ), *campi = json_new(J_OBJ);
	json_add(o, "Chiave", json_str((const char *)sqlite3_column_text(st, 0)));
	for (int i = 0; i < m->nfields; i++) {
		int type = sqlite3_column_type(st, first + i);
		if (type == SQLITE_NULL)
			continue;
		if (is_num_field(&m->fields[i]) || type == SQLITE_INTEGER || type == SQLITE_FLOAT)
			json_add(campi, m->fields[i].col, json_num(sqlite3_column_double(st, first + i)));
		else {
			const char *s = (const char *)sqlite3_column_text(st, first + i);
			if (g_soloNonVuoti && !s[0])
				continue;
			json_add(campi, m->fields[i].col, json_str(s));
		}
	}
	json_add(o, "Campi", campi);
	return o;
}

static JVal *key_json(sqlite3_stmt *st)
{
	JVal *o = json_new(J_OBJ);
	json_add(o, "Chiave", json_str((const char *)sqlite3_column_text(st, 0)));
	json_add(o, "CreatoDa", json_str((const char *)sqlite3_column_text(st, 1)));
	json_add(o, "OpLocale", json_str((const char *)sqlite3_column_text(st, 2)));
	json_add(o, "DataMod", json_str((const char *)sqlite3_column_text(st, 3)));
	return o;
}

/* SELECT IST_CHIAVE, IST_CREATODA, IST_OPLOCALE, IST_DATAMOD, fields... FROM table <where> */
static sqlite3_stmt *select_records(sqlite3 *db, Marc *m, const char *where)
{
	char *t = sql_ident(m->table);
	SBuf sb = {0};
	sb_add(&sb, "SELECT IFNULL(IST_CHIAVE,''), IFNULL(IST_CREATODA,''), IFNULL(IST_OPLOCALE,''), IFNULL(IST_DATAMOD,'')");
	for (int i = 0; i < m->nfields; i++) {
		char *c = sql_ident(m->fields[i].col);
		sb_printf(&sb, ", %s", c);
		free(c);
	}
	sb_printf(&sb, " FROM %s %s", t, where);
	free(t);
	sqlite3_stmt *st = prep(db, sb.buf);
	free(sb.buf);
	return st;
}

int sync_keys(Runtime *rt, const char *arc, int strings, const char *creatoDa, const char *array, const char *fileIn, const char *fileOut)
{
	Marc *m = marc_need(rt, arc);
	sqlite3 *db = m ? db_open(rt) : NULL;
	if (!db)
		return 1;
	sqlite3_stmt *st = select_records(db, m, "ORDER BY rowid");
	JVal *items = json_new(J_ARR);
	while (st && sqlite3_step(st) == SQLITE_ROW) {
		const char *cr = (const char *)sqlite3_column_text(st, 1);
		const char *op = (const char *)sqlite3_column_text(st, 2);
		if (creatoDa[0] && (!cr[0] || !strchr(creatoDa, cr[0])))
			continue;
		if (strings) {
			if (strcmp(op, "C"))
				json_add(items, NULL, json_str((const char *)sqlite3_column_text(st, 0)));
		} else
			json_add(items, NULL, key_json(st));
	}
	int rc = !st;
	sqlite3_finalize(st);
	sqlite3_close(db);
	if (rc) {
		json_free(items);
		return 1;
	}
	return write_out(items, array, fileIn, fileOut);
}

int sync_data(Runtime *rt, const char *arc, int meta, const char *keyArray, const char *keyFile, const char *array, const char *fileIn, const char *fileOut)
{
	Marc *m = marc_need(rt, arc);
	if (!m)
		return 1;
	JVal *root;
	JVal *keys = read_array(keyFile, keyArray, &root);
	if (!root)
		return 1;
	sqlite3 *db = db_open(rt);
	if (!db) {
		json_free(root);
		return 1;
	}
	sqlite3_stmt *st = select_records(db, m, "WHERE IST_CHIAVE=?");
	JVal *items = json_new(J_ARR);
	for (JVal *it = keys ? keys->child : NULL; it && st; it = it->next) {
		char tk[64];
		sqlite3_reset(st);
		sqlite3_bind_text(st, 1, item_key(it, "Chiave", tk), -1, SQLITE_TRANSIENT);
		if (sqlite3_step(st) != SQLITE_ROW)
			continue;
		if (meta)
			json_add(items, NULL, key_json(st));
		else if (strcmp((const char *)sqlite3_column_text(st, 2), "C"))
			json_add(items, NULL, record_json(st, m, 4));
	}
	int rc = !st;
	sqlite3_finalize(st);
	sqlite3_close(db);
	json_free(root);
	if (rc) {
		json_free(items);
		return 1;
	}
	return write_out(items, array, fileIn, fileOut);
}

int sync_update(Runtime *rt, const char *arc, int mode, const char *array, const char *file, const char *fileOut)
{
	Marc *m;
	JVal *root, *items;
	sqlite3 *db = sync_open(rt, arc, array, file, &m, &root, &items);
	if (!db)
		return 1;
	JVal *out = json_new(J_ARR);
	int rc = begin(db);
	for (JVal *it = items ? items->child : NULL; it && !rc; it = it->next) {
		char tk[64], tn[64], creato[4] = "";
		const char *key = item_key(it, "Chiave", tk);
		const char *nk = json_text(json_get(it, "ChiaveNuova"), tn, sizeof tn);
		long long rowid = key_rowid(db, m, key, NULL, creato);
		if (rowid < 0) {
			rc = 1;
			break;
		}
		if (mode == 3)
			json_add(out, NULL, json_str(nk[0] ? nk : key));
		if (!rowid)
			continue;
		long long other = nk[0] && strcmp(nk, key) ? key_rowid(db, m, nk, NULL, NULL) : 0;
		if (other > 0 && other != rowid) /* the new key is already here: the renamed record takes its place */
			rc = delete_key(db, m, nk);
		const char *cr = mode == 2 && !strcmp(creato, "A") ? "R" : creato;
		char op[4] = "";
		if (mode == 3) /* a renamed key keeps its pending change */
			key_rowid(db, m, key, op, NULL);
		rc = row_update(db, m, rowid, 0, NULL, NULL, NULL, NULL, cr, op, nk[0] ? nk : NULL);
	}
	json_free(root);
	rc = finish(db, rc);
	if (!rc && mode == 3 && fileOut && fileOut[0])
		return write_out(out, array, NULL, fileOut);
	json_free(out);
	return rc;
}

int sync_autocod(Runtime *rt, const char *arc, const char *array, const char *fileOut)
{
	Marc *m = marc_need(rt, arc);
	sqlite3 *db = m ? db_open(rt) : NULL;
	if (!db)
		return 1;
	sqlite3_stmt *st = select_records(db, m, "WHERE IST_CREATODA='C' AND IST_OPLOCALE<>'' AND IST_OPLOCALE<>'C' ORDER BY rowid");
	JVal *items = json_new(J_ARR);
	while (st && sqlite3_step(st) == SQLITE_ROW)
		json_add(items, NULL, record_json(st, m, 4));
	int rc = !st;
	sqlite3_finalize(st);
	sqlite3_close(db);
	if (rc) {
		json_free(items);
		return 1;
	}
	return write_out(items, array, NULL, fileOut);
}

int sync_prez(Runtime *rt)
{
	Marc *m = marc_find(rt, "PREZ");
	if (!m)
		return 0;
	sqlite3 *db = db_open(rt);
	if (!db)
		return 1;
	char *t = sql_ident(m->table);
	char sql[256];
	snprintf(sql, sizeof sql, "DELETE FROM %s WHERE IST_CREATODA='C'", t);
	free(t);
	int rc = table_exists(db, m->table) ? exec_sql(db, sql) : 0;
	sqlite3_close(db);
	return rc;
}

/* ---- documents (SRVSYNCDOC) and articles ---- */

static int split_ref(const char *ref, char *arc, size_t arclen, const char **key)
{
	const char *c = strchr(ref, ':');
	if (!c)
		return 0;
	snprintf(arc, arclen, "%.*s", (int)(c - ref), ref);
	*key = c + 1;
	return 1;
}

int doc_json(Runtime *rt, const char *doc, const char *account, int level, int localOnly, const char *out)
{
	const char *refs[2];
	int n = 0;
	if (account && account[0])
		refs[n++] = account;
	refs[n++] = doc;
	int idx = level < n ? level : n - 1;
	char arc[64];
	const char *key;
	if (!split_ref(refs[idx], arc, sizeof arc, &key)) {
		set_err("Riferimento non valido '%s' (atteso ARCHIVIO:CHIAVE)", refs[idx]);
		return 1;
	}
	Marc *m = marc_need(rt, arc);
	sqlite3 *db = m ? db_open(rt) : NULL;
	if (!db)
		return 1;
	sqlite3_stmt *st = select_records(db, m, "WHERE IST_CHIAVE=?");
	JVal *root = json_new(J_OBJ), *list = json_new(J_ARR);
	json_add(root, "Livello", json_num(level));
	json_add(root, "IsLivelloDoc", json_new(J_BOOL));
	json_get(root, "IsLivelloDoc")->num = idx == n - 1;
	json_add(root, "ElencoRecord", list);
	int rc = !st, found = 0;
	if (st) {
		sqlite3_bind_text(st, 1, key, -1, SQLITE_TRANSIENT);
		if (sqlite3_step(st) == SQLITE_ROW && strcmp((const char *)sqlite3_column_text(st, 2), "C")) {
			found = 1;
			int pending = ((const char *)sqlite3_column_text(st, 2))[0] != 0;
			if (pending == !!localOnly && level < n) {
				JVal *o = json_new(J_OBJ);
				json_add(o, "NomeArchivio", json_str(m->code));
				json_add(o, "CreatoDa", json_str((const char *)sqlite3_column_text(st, 1)));
				json_add(o, "Record", record_json(st, m, 4));
				json_add(list, NULL, o);
			}
		}
	}
	sqlite3_finalize(st);
	sqlite3_close(db);
	if (!rc && !found && idx == n - 1) {
		set_err("Documento '%s' non trovato", doc);
		rc = 1;
	}
	if (!rc && !json_write_file(out, root)) {
		set_err("Scrittura %s non riuscita", out);
		rc = 1;
	}
	json_free(root);
	return rc;
}

int doc_num(Runtime *rt, const char *arc, const char *key)
{
	Marc *m = marc_need(rt, arc);
	sqlite3 *db = m ? db_open(rt) : NULL;
	if (!db)
		return -1;
	long long r = key_rowid(db, m, key, NULL, NULL);
	sqlite3_close(db);
	if (!r) {
		set_err("Record '%s' non trovato nell'archivio %s", key, arc);
		return -1;
	}
	return (int)r;
}

/* two flags (valid, existing) and the code found in ARTI: the key itself or its longest stored prefix */
char *articolo_valido(Runtime *rt, const char *code)
{
	char *c = strdup(code);
	size_t l = strlen(c);
	while (l && isspace((unsigned char)c[l - 1]))
		c[--l] = 0;
	if (!l) {
		set_err("Codice articolo vuoto");
		free(c);
		return strdup("");
	}
	SBuf sb = {0};
	Marc *m = marc_find(rt, "ARTI");
	sqlite3 *db = m ? db_open(rt) : NULL;
	char *found = NULL;
	if (db && table_exists(db, m->table)) {
		char *t = sql_ident(m->table);
		char sql[512];
		snprintf(sql, sizeof sql, "SELECT IST_CHIAVE FROM %s WHERE IST_OPLOCALE<>'C' AND (IST_CHIAVE=?1 OR substr(?1,1,length(IST_CHIAVE))=IST_CHIAVE) ORDER BY length(IST_CHIAVE) DESC LIMIT 1", t);
		free(t);
		sqlite3_stmt *st = prep(db, sql);
		if (st) {
			sqlite3_bind_text(st, 1, c, -1, SQLITE_TRANSIENT);
			if (sqlite3_step(st) == SQLITE_ROW)
				found = strdup((const char *)sqlite3_column_text(st, 0));
		}
		sqlite3_finalize(st);
	}
	if (db)
		sqlite3_close(db);
	sb_add(&sb, found ? "SS" : "SN");
	sb_add(&sb, found ? found : c);
	free(found);
	free(c);
	return sb.buf;
}
