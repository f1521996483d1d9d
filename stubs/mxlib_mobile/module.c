/* Stand-in engine mxlib_mobile: module variables, the plain text module format and the label interpreter. */
#define _GNU_SOURCE
#include "engine.h"

#include <ctype.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

pthread_mutex_t g_mx = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
int g_log, g_soloNonVuoti;

void mx_lock(void) { pthread_mutex_lock(&g_mx); }
void mx_unlock(void) { pthread_mutex_unlock(&g_mx); }

static __thread char t_err[2048];
static __thread Module *t_errmod;
static __thread Module *t_curmod;   /* module whose step is calling the app back */

void set_err(const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(t_err, sizeof t_err, fmt, ap);
	va_end(ap);
}

void set_err_mod(Module *m) { t_errmod = m; }
const char *get_err(void) { return t_err; }
Module *get_err_mod(void) { return t_errmod; }
void clear_err(void) { t_err[0] = 0; t_errmod = NULL; }
Module *current_module(void) { return t_curmod; }

/* ---- variables ---- */

void var_id(char *out, int id) { sprintf(out, "%d", id); }

static unsigned hash(const char *s)
{
	unsigned h = 5381;
	while (*s)
		h = h * 33 + (unsigned char)*s++;
	return h % VAR_BUCKETS;
}

static Cell *cell(Module *m, const char *name, int d1, int d2, int d3, int create)
{
	char key[256];
	snprintf(key, sizeof key, "%s,%d,%d,%d", name, d1, d2, d3);
	unsigned h = hash(key);
	for (Cell *c = m->vars.b[h]; c; c = c->next)
		if (strcmp(c->key, key) == 0)
			return c;
	if (!create)
		return NULL;
	Cell *c = calloc(1, sizeof *c);
	c->key = strdup(key);
	c->next = m->vars.b[h];
	m->vars.b[h] = c;
	return c;
}

void var_set_str(Module *m, const char *name, int d1, int d2, int d3, const char *s)
{
	mx_lock();
	Cell *c = cell(m, name, d1, d2, d3, 1);
	free(c->str);
	c->str = strdup(s ? s : "");
	c->isnum = 0;
	mx_unlock();
}

void var_set_num(Module *m, const char *name, int d1, int d2, int d3, double d)
{
	mx_lock();
	Cell *c = cell(m, name, d1, d2, d3, 1);
	free(c->str);
	c->str = NULL;
	c->isnum = 1;
	c->num = d;
	mx_unlock();
}

char *var_get_str(Module *m, const char *name, int d1, int d2, int d3)
{
	char tmp[64];
	char *r;
	mx_lock();
	Cell *c = cell(m, name, d1, d2, d3, 0);
	if (!c)
		r = strdup("");
	else if (c->isnum) {
		fmt_num(tmp, sizeof tmp, c->num);
		r = strdup(tmp);
	} else
		r = strdup(c->str);
	mx_unlock();
	return r;
}

double var_get_num(Module *m, const char *name, int d1, int d2, int d3)
{
	double d = 0;
	mx_lock();
	Cell *c = cell(m, name, d1, d2, d3, 0);
	if (c)
		d = c->isnum ? c->num : strtod(c->str, NULL);
	mx_unlock();
	return d;
}

int var_max_dim1(Module *m, const char *name)
{
	int max = 0;
	size_t n = strlen(name);
	mx_lock();
	for (int i = 0; i < VAR_BUCKETS; i++)
		for (Cell *c = m->vars.b[i]; c; c = c->next)
			if (strncmp(c->key, name, n) == 0 && c->key[n] == ',') {
				int d1 = atoi(c->key + n + 1);
				if (d1 > max)
					max = d1;
			}
	mx_unlock();
	return max;
}

/* ---- module text ---- */

static const struct { const char *name; int id; } os_names[] = {
	{"BEEP", 7}, {"PRINT", 48}, {"VIMSG", 63}, {"VISUALIZZAFILE", 231}, {"WCREATEFORM", 236},
	{"WSHOWFORM", 237}, {"WCREATEINPUT", 238}, {"WCREATELIST", 239}, {"WGET", 244}, {"WSET", 245},
	{"WCREATE", 246}, {"WCALL", 247}, {"ITERARC", 256}, {"WCREATEDIALOG", 269}, {"WSHOWDIALOG", 270},
	{"WGETOID", 271}, {"SRVSYNCDOC", 273}, {"SRVCALL", 281}, {"GEOMAPPA", 286}, {"ACQUISISCIFILE", 288},
	{"GRAFICI", 292}, {"WPRTFORMOPT", 370}, {"GETSIGN", 377},
};

static const struct { const char *name; int op; int min, max; } ops[] = {
	{"SET", OP_SET, 2, 999}, {"ADD", OP_ADD, 2, 2}, {"MUL", OP_MUL, 2, 2}, {"OS", OP_OS, 1, 999}, {"CALL", OP_CALL, 1, 1},
	{"IF", OP_IF, 4, 4}, {"SKIP", OP_SKIP, 0, 0}, {"ERROR", OP_ERROR, 1, 1}, {"REC", OP_REC, 2, 999},
	{"DELREC", OP_DELREC, 2, 2}, {"GETREC", OP_GETREC, 2, 2},
};

/* one word of a line: "text", number, $var(i,j,k), @column or a bare word */
static int parse_arg(const char **pp, Arg *a, char *err, size_t errlen)
{
	const char *p = *pp;
	memset(a, 0, sizeof *a);
	if (*p == '"') {
		SBuf sb = {0};
		sb_add(&sb, "");
		p++;
		while (*p && *p != '"') {
			if (*p == '\\' && p[1]) {
				p++;
				sb_addc(&sb, *p == 'n' ? '\n' : *p);
			} else
				sb_addc(&sb, *p);
			p++;
		}
		if (*p != '"') {
			free(sb.buf);
			snprintf(err, errlen, "stringa non terminata");
			return 0;
		}
		a->kind = A_STR;
		a->text = sb.buf;
		*pp = p + 1;
		return 1;
	}
	const char *start = p;
	while (*p && !isspace((unsigned char)*p)) {
		if (*p == '(') {
			while (*p && *p != ')')
				p++;
			if (*p)
				p++;
			break;
		}
		p++;
	}
	size_t n = p - start;
	char *w = strndup(start, n);
	*pp = p;
	if (w[0] == '$' || w[0] == '@') {
		a->kind = w[0] == '$' ? A_VAR : A_FIELD;
		char *par = strchr(w, '(');
		if (par) {
			*par = 0;
			sscanf(par + 1, "%d,%d,%d", &a->idx[0], &a->idx[1], &a->idx[2]);
		}
		a->text = strdup(w + 1);
		free(w);
		if (!a->text[0] || (a->kind == A_VAR && !isalnum((unsigned char)a->text[0]) && a->text[0] != '_')) {
			snprintf(err, errlen, "variabile non valida");
			return 0;
		}
		return 1;
	}
	char *end;
	double d = strtod(w, &end);
	if (end != w && *end == 0) {
		a->kind = A_NUM;
		a->num = d;
		free(w);
		return 1;
	}
	a->kind = A_WORD;
	a->text = w;
	return 1;
}

static void upcase(char *s)
{
	for (; *s; s++)
		*s = toupper((unsigned char)*s);
}

Module *module_load(const char *name, const char *path, int collage)
{
	char *text = read_file(path, NULL);
	if (!text) {
		set_err("Modulo '%s' non leggibile: %s", name, path);
		return NULL;
	}
	Module *m = calloc(1, sizeof *m);
	m->name = strdup(name);
	m->path = strdup(path);
	m->collage = collage;
	Label *cur = NULL;
	int lineno = 0;
	char *save = NULL;
	int ok = 1;
	for (char *line = strtok_r(text, "\n", &save); line && ok; line = strtok_r(NULL, "\n", &save)) {
		lineno++;
		char *p = line;
		while (isspace((unsigned char)*p))
			p++;
		size_t l = strlen(p);
		while (l && isspace((unsigned char)p[l - 1]))
			p[--l] = 0;
		if (!*p || *p == '#')
			continue;
		char kw[32] = {0};
		sscanf(p, "%31s", kw);
		upcase(kw);
		p += strcspn(p, " \t");
		if (strcmp(kw, "LABEL") == 0) {
			while (isspace((unsigned char)*p))
				p++;
			if (!*p) {
				set_err("%s:%d: LABEL senza nome", path, lineno);
				ok = 0;
				break;
			}
			m->labels = realloc(m->labels, (m->nlabels + 1) * sizeof(Label));
			cur = &m->labels[m->nlabels++];
			memset(cur, 0, sizeof *cur);
			cur->name = strdup(p);
			upcase(cur->name);
			continue;
		}
		int op = -1, min = 0, max = 0;
		for (size_t i = 0; i < sizeof ops / sizeof ops[0]; i++)
			if (strcmp(kw, ops[i].name) == 0) {
				op = ops[i].op;
				min = ops[i].min;
				max = ops[i].max;
			}
		if (op < 0 || !cur) {
			set_err("%s:%d: %s", path, lineno, cur ? "istruzione sconosciuta" : "istruzione fuori da una LABEL");
			ok = 0;
			break;
		}
		Step st = {0};
		st.op = op;
		st.line = lineno;
		char err[128] = "";
		while (1) {
			while (isspace((unsigned char)*p))
				p++;
			if (!*p)
				break;
			st.args = realloc(st.args, (st.nargs + 1) * sizeof(Arg));
			if (!parse_arg((const char **)&p, &st.args[st.nargs], err, sizeof err)) {
				ok = 0;
				break;
			}
			st.nargs++;
		}
		if (ok && (st.nargs < min || st.nargs > max))
			snprintf(err, sizeof err, "numero di argomenti errato"), ok = 0;
		if (ok && op == OP_OS) {
			Arg *f = &st.args[0];
			st.fn = -1;
			if (f->kind == A_NUM)
				st.fn = (int)f->num;
			else if (f->kind == A_WORD)
				for (size_t i = 0; i < sizeof os_names / sizeof os_names[0]; i++)
					if (strcasecmp(f->text, os_names[i].name) == 0)
						st.fn = os_names[i].id;
			if (st.fn < 0)
				snprintf(err, sizeof err, "funzione OS sconosciuta"), ok = 0;
		}
		if (ok && (op == OP_SET || op == OP_ADD || op == OP_MUL) && st.args[0].kind != A_VAR)
			snprintf(err, sizeof err, "variabile attesa"), ok = 0;
		if (!ok) {
			set_err("%s:%d: %s", path, lineno, err);
			break;
		}
		if (op == OP_CALL || op == OP_IF)
			upcase(st.args[st.nargs - 1].text ? st.args[st.nargs - 1].text : (char *)"");
		cur->steps = realloc(cur->steps, (cur->nsteps + 1) * sizeof(Step));
		cur->steps[cur->nsteps++] = st;
	}
	free(text);
	if (!ok)
		return NULL; /* the partial module is left behind; modules are small */
	return m;
}

Label *find_label(Module *m, const char *name)
{
	if (!m || !name)
		return NULL;
	for (int i = 0; i < m->nlabels; i++)
		if (strcasecmp(m->labels[i].name, name) == 0)
			return &m->labels[i];
	return NULL;
}

/* ---- values ---- */

typedef struct { int isnum; double num; char *str; } Value;

static void eval(ExecCtx *ctx, const Arg *a, Value *v)
{
	memset(v, 0, sizeof *v);
	switch (a->kind) {
	case A_NUM:
		v->isnum = 1;
		v->num = a->num;
		break;
	case A_STR:
	case A_WORD:
		v->str = strdup(a->text);
		break;
	case A_VAR: {
		mx_lock();
		Cell *c = cell(ctx->mod, a->text, a->idx[0], a->idx[1], a->idx[2], 0);
		if (c && c->isnum) {
			v->isnum = 1;
			v->num = c->num;
		} else
			v->str = strdup(c ? c->str : "");
		mx_unlock();
		break;
	}
	case A_FIELD: {
		int isnum = 0;
		double d = 0;
		char *s = record_field(ctx, a->text, &isnum, &d);
		if (isnum) {
			v->isnum = 1;
			v->num = d;
			free(s);
		} else
			v->str = s ? s : strdup("");
	}
	}
}

static char *value_text(const Value *v)
{
	char tmp[64];
	if (v->isnum) {
		fmt_num(tmp, sizeof tmp, v->num);
		return strdup(tmp);
	}
	return strdup(v->str ? v->str : "");
}

static int value_number(const Value *v, double *d)
{
	if (v->isnum) {
		*d = v->num;
		return 1;
	}
	char *end;
	const char *s = v->str ? v->str : "";
	while (isspace((unsigned char)*s))
		s++;
	*d = strtod(s, &end);
	if (!*s) {
		*d = 0;
		return 1;
	}
	while (isspace((unsigned char)*end))
		end++;
	return end != s && *end == 0;
}

/* ---- the call back to the app ---- */

typedef struct OSCall { ExecCtx *ctx; Step *step; } OSCall;
static __thread OSCall *t_oscall;

static char *exception_text(JNIEnv *env)
{
	jthrowable ex = (*env)->ExceptionOccurred(env);
	(*env)->ExceptionClear(env);
	jclass cls = (*env)->GetObjectClass(env, ex);
	jmethodID mid = (*env)->GetMethodID(env, cls, "getMessage", "()Ljava/lang/String;");
	jstring js = mid ? (*env)->CallObjectMethod(env, ex, mid) : NULL;
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	if (!js) {
		mid = (*env)->GetMethodID(env, cls, "toString", "()Ljava/lang/String;");
		js = (*env)->CallObjectMethod(env, ex, mid);
		if ((*env)->ExceptionCheck(env))
			(*env)->ExceptionClear(env);
	}
	char *r;
	if (js) {
		const char *c = (*env)->GetStringUTFChars(env, js, NULL);
		r = strdup(c);
		(*env)->ReleaseStringUTFChars(env, js, c);
	} else
		r = strdup("eccezione");
	return r;
}

static int call_os(ExecCtx *ctx, Step *st)
{
	JNIEnv *env = ctx->env;
	Runtime *rt = ctx->rt;
	if (!rt->cb || !rt->midOS) {
		set_err("Funzione OS non disponibile");
		return 1;
	}
	ctx_close_db(ctx); /* the app may open the database while it runs the step */
	OSCall call = { ctx, st };
	OSCall *prevCall = t_oscall;
	Module *prevMod = t_curmod;
	t_oscall = &call;
	t_curmod = ctx->mod;
	(*env)->CallVoidMethod(env, rt->cb, rt->midOS, (jlong)(intptr_t)ctx->mod, (jint)st->fn,
	                       (jlong)(intptr_t)&call, (jint)(st->nargs - 1));
	t_oscall = prevCall;
	t_curmod = prevMod;
	if ((*env)->ExceptionCheck(env)) {
		char *msg = exception_text(env);
		set_err("%s", msg);
		free(msg);
		return 1;
	}
	return 0;
}

/* parameter idx of the OS step being run, as the app reads it */
int os_param(jlong ptr, int idx, int wantnum, char **str, double *num)
{
	OSCall *call = (OSCall *)(intptr_t)ptr;
	if (!call || call != t_oscall) {
		set_err("Puntatore ai parametri non valido");
		return 1;
	}
	if (idx < 0 || idx + 1 >= call->step->nargs) {
		set_err("Parametro %d non presente (riga %d)", idx + 1, call->step->line);
		return 2;
	}
	Value v;
	eval(call->ctx, &call->step->args[idx + 1], &v);
	int rc = 0;
	if (wantnum) {
		if (!value_number(&v, num)) {
			set_err("Parametro %d non numerico: '%s' (riga %d)", idx + 1, v.str, call->step->line);
			rc = 3;
		}
	} else
		*str = value_text(&v);
	free(v.str);
	return rc;
}

/* ---- running labels ---- */

void sprix_log(Runtime *rt, const char *fmt, ...)
{
	if (!g_log || !rt->logDir[0])
		return;
	char path[MX_PATH + 16];
	snprintf(path, sizeof path, "%s/sprix.log", rt->logDir);
	FILE *f = fopen(path, "a");
	if (!f)
		return;
	char stamp[16];
	now_stamp(stamp);
	fprintf(f, "%s ", stamp);
	va_list ap;
	va_start(ap, fmt);
	vfprintf(f, fmt, ap);
	va_end(ap);
	fputc('\n', f);
	fclose(f);
}

sqlite3 *ctx_db(ExecCtx *ctx)
{
	if (!ctx->db) {
		ctx->db = db_open(ctx->rt);
		ctx->owndb = 1;
	}
	return ctx->db;
}

void ctx_close_db(ExecCtx *ctx)
{
	if (ctx->db && ctx->owndb) {
		sqlite3_close(ctx->db);
		ctx->db = NULL;
	}
}

static int compare(ExecCtx *ctx, Step *st)
{
	Value a, b;
	eval(ctx, &st->args[0], &a);
	eval(ctx, &st->args[2], &b);
	const char *op = st->args[1].text ? st->args[1].text : "";
	double x, y;
	int c;
	if ((a.isnum || b.isnum) && value_number(&a, &x) && value_number(&b, &y))
		c = x < y ? -1 : x > y;
	else {
		char *sa = value_text(&a), *sb = value_text(&b);
		c = strcmp(sa, sb);
		free(sa);
		free(sb);
	}
	free(a.str);
	free(b.str);
	if (!strcmp(op, "=")) return c == 0;
	if (!strcmp(op, "<>")) return c != 0;
	if (!strcmp(op, "<")) return c < 0;
	if (!strcmp(op, ">")) return c > 0;
	if (!strcmp(op, "<=")) return c <= 0;
	if (!strcmp(op, ">=")) return c >= 0;
	return -1;
}

static int run_step(ExecCtx *ctx, Label *l, Step *st)
{
	Module *m = ctx->mod;
	Value v;
	switch (st->op) {
	case OP_SET: {
		Arg *t = &st->args[0];
		if (st->nargs == 2) {
			eval(ctx, &st->args[1], &v);
			if (v.isnum)
				var_set_num(m, t->text, t->idx[0], t->idx[1], t->idx[2], v.num);
			else
				var_set_str(m, t->text, t->idx[0], t->idx[1], t->idx[2], v.str);
			free(v.str);
		} else {
			SBuf sb = {0};
			sb_add(&sb, "");
			for (int i = 1; i < st->nargs; i++) {
				eval(ctx, &st->args[i], &v);
				char *s = value_text(&v);
				sb_add(&sb, s);
				free(s);
				free(v.str);
			}
			var_set_str(m, t->text, t->idx[0], t->idx[1], t->idx[2], sb.buf);
			free(sb.buf);
		}
		return 0;
	}
	case OP_ADD:
	case OP_MUL: {
		Arg *t = &st->args[0];
		double d;
		eval(ctx, &st->args[1], &v);
		int ok = value_number(&v, &d);
		free(v.str);
		if (!ok) {
			set_err("%s: valore non numerico", st->op == OP_ADD ? "ADD" : "MUL");
			return 1;
		}
		double old = var_get_num(m, t->text, t->idx[0], t->idx[1], t->idx[2]);
		var_set_num(m, t->text, t->idx[0], t->idx[1], t->idx[2], st->op == OP_ADD ? old + d : old * d);
		return 0;
	}
	case OP_OS:
		return call_os(ctx, st);
	case OP_CALL:
	case OP_IF: {
		if (st->op == OP_IF) {
			int c = compare(ctx, st);
			if (c < 0) {
				set_err("IF: operatore non valido");
				return 1;
			}
			if (!c)
				return 0;
		}
		const char *name = st->args[st->nargs - 1].text;
		Label *target = find_label(m, name);
		if (!target) {
			set_err("Etichetta '%s' non trovata", name ? name : "");
			return 1;
		}
		return run_label(ctx, target);
	}
	case OP_SKIP:
		ctx->skip = 1;
		return 0;
	case OP_ERROR:
		eval(ctx, &st->args[0], &v);
		{
			char *s = value_text(&v);
			set_err("%s", s);
			free(s);
		}
		free(v.str);
		return 1;
	case OP_REC:
	case OP_DELREC:
	case OP_GETREC: {
		Value key;
		char *arc = st->args[0].kind == A_WORD || st->args[0].kind == A_STR ? strdup(st->args[0].text) : NULL;
		if (!arc) {
			eval(ctx, &st->args[0], &v);
			arc = value_text(&v);
			free(v.str);
		}
		eval(ctx, &st->args[1], &key);
		char *k = value_text(&key);
		free(key.str);
		int rc;
		if (st->op == OP_DELREC)
			rc = rec_delete(ctx, arc, k);
		else if (st->op == OP_GETREC)
			rc = rec_get(ctx, arc, k);
		else {
			int n = (st->nargs - 2) / 2;
			if ((st->nargs - 2) % 2) {
				set_err("REC: colonna senza valore");
				rc = 1;
			} else {
				char **cols = calloc(n + 1, sizeof(char *)), **vals = calloc(n + 1, sizeof(char *));
				int *isnum = calloc(n + 1, sizeof(int));
				double *nums = calloc(n + 1, sizeof(double));
				for (int i = 0; i < n; i++) {
					cols[i] = st->args[2 + 2 * i].text ? st->args[2 + 2 * i].text : (char *)"";
					eval(ctx, &st->args[3 + 2 * i], &v);
					isnum[i] = v.isnum;
					nums[i] = v.num;
					vals[i] = value_text(&v);
					free(v.str);
				}
				rc = rec_write(ctx, arc, k, n, cols, vals, isnum, nums);
				for (int i = 0; i < n; i++)
					free(vals[i]);
				free(cols);
				free(vals);
				free(isnum);
				free(nums);
			}
		}
		free(arc);
		free(k);
		return rc;
	}
	}
	(void)l;
	return 0;
}

int run_label(ExecCtx *ctx, Label *l)
{
	if (ctx->depth > 64) {
		set_err("Troppe chiamate annidate in '%s'", l->name);
		return 1;
	}
	ctx->depth++;
	sprix_log(ctx->rt, "%s: %s", ctx->mod->name, l->name);
	int rc = 0;
	for (int i = 0; i < l->nsteps && !rc; i++) {
		rc = run_step(ctx, l, &l->steps[i]);
		if (rc) {
			char msg[2048];
			snprintf(msg, sizeof msg, "%s", get_err());
			if (!strstr(msg, "(riga ") && !strstr(msg, ", riga "))
				set_err("%s (%s, riga %d)", msg, l->name, l->steps[i].line);
			if (!get_err_mod())
				set_err_mod(ctx->mod);
			sprix_log(ctx->rt, "ERRORE %s", get_err());
		}
	}
	ctx->depth--;
	return rc;
}
