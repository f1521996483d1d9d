/* Stand-in engine mxlib_mobile: shared declarations of the runtime, the module interpreter and the archives. */
#ifndef MX_ENGINE_H
#define MX_ENGINE_H

#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <sqlite3.h>

#include "json.h"

#define MX_PATH 1024

/* one variable cell: key "id,d1,d2,d3" or "NAME,d1,d2,d3" */
typedef struct Cell {
	char *key;
	int isnum;
	double num;
	char *str;
	struct Cell *next;
} Cell;

#define VAR_BUCKETS 512
typedef struct { Cell *b[VAR_BUCKETS]; } VarStore;

enum { A_NUM, A_STR, A_VAR, A_FIELD, A_WORD };
typedef struct {
	int kind;
	double num;
	char *text;   /* string literal, variable name or id, column, word */
	int idx[3];
} Arg;

enum { OP_SET, OP_ADD, OP_MUL, OP_OS, OP_CALL, OP_IF, OP_SKIP, OP_ERROR, OP_REC, OP_DELREC, OP_GETREC };
typedef struct {
	int op;
	int line;
	int fn;       /* OP_OS: function id */
	int nargs;
	Arg *args;
} Step;

typedef struct {
	char *name;
	int nsteps;
	Step *steps;
} Label;

typedef struct Module {
	char *name, *path;
	int collage;
	int nlabels;
	Label *labels;
	VarStore vars;
	struct Module *next;   /* every module of the runtime */
} Module;

typedef struct {
	char *col, *spxdiz, *spxstrut, *codice, *tipo, *tiposprix;
	int numcar, numdec, numcarpass;
} Field;

typedef struct Marc {
	char *code, *table, *tipo, *keycol, *path;
	int nfields;
	Field *fields;
	struct Marc *next;
} Marc;

/* list extension table or archive iteration: state slots 0..6 */
typedef struct ListState {
	jlong handle;
	int iter;
	char *arc, *table, *rowcol, *fetch, *filter;
	Module *mod;
	int slots[7];
	char err[512];
	struct ListState *next;
} ListState;

typedef struct Runtime {
	jobject cb;
	jmethodID midOS, midSysErr;
	Module *main;
	Module *collages[64];
	int ncollages;
	Module *modules;
	Marc *marcs;
	ListState *lists;
	char db[MX_PATH], tempApp[MX_PATH], tempDb[MX_PATH], tempSpx[MX_PATH], logDir[MX_PATH], storage[MX_PATH];
	char dataAzienda[32];
	char *loadedArc;        /* record loaded by cursorLoadRecordByRowID */
	long long loadedRowid;
	Module *srvModule;      /* module that asked the last SRVCALL */
	int stopped, dblog, livelloLicenza, dead;
	struct Runtime *nextrt;
} Runtime;

/* execution of a label: the module, the current record and the thread's JNI environment */
typedef struct ExecCtx {
	JNIEnv *env;
	Runtime *rt;
	Module *mod;
	const char *arc;
	long long rowid;
	int skip;
	int depth;
	sqlite3 *db;
	int owndb;
} ExecCtx;

extern pthread_mutex_t g_mx;
extern int g_log, g_soloNonVuoti;
void mx_lock(void);
void mx_unlock(void);

/* errors of the calling thread */
void set_err(const char *fmt, ...);
void set_err_mod(Module *m);
const char *get_err(void);
Module *get_err_mod(void);
void clear_err(void);

/* variables */
void var_set_str(Module *m, const char *name, int d1, int d2, int d3, const char *s);
void var_set_num(Module *m, const char *name, int d1, int d2, int d3, double d);
/* value as text (malloc'd) or number; unset reads "" / 0 */
char *var_get_str(Module *m, const char *name, int d1, int d2, int d3);
double var_get_num(Module *m, const char *name, int d1, int d2, int d3);
int var_max_dim1(Module *m, const char *name);
void var_id(char *out, int id);

/* labels */
Label *find_label(Module *m, const char *name);
int run_label(ExecCtx *ctx, Label *l);
void ctx_close_db(ExecCtx *ctx);
sqlite3 *ctx_db(ExecCtx *ctx);
Module *current_module(void);
void sprix_log(Runtime *rt, const char *fmt, ...);

/* archives (arc.c) */
sqlite3 *db_open(Runtime *rt);
Marc *marc_find(Runtime *rt, const char *name);
int marc_load(Runtime *rt, const char *code, const char *path);
int marc_create_tables(Runtime *rt);
int marc_status(Runtime *rt, const char *path);
char *sql_ident(const char *name);
char *record_field(ExecCtx *ctx, const char *col, int *isnum, double *num);
int rec_write(ExecCtx *ctx, const char *arc, const char *key, int npairs, char **cols, char **vals, int *isnum, double *nums);
int rec_delete(ExecCtx *ctx, const char *arc, const char *key);
int rec_get(ExecCtx *ctx, const char *arc, const char *key);
void now_stamp(char *out);

ListState *list_find(Runtime *rt, jlong handle, int iter);
ListState *list_new(Runtime *rt, jlong handle, int iter);
void list_remove(Runtime *rt, jlong handle, int iter);
int list_prepare(JNIEnv *env, Runtime *rt, jlong handle, const char *arc, const char *table, const char *rowcol, const char *fetch, const char *filter);
int list_fill(JNIEnv *env, Runtime *rt, ListState *ls, int block, long long rows);
int list_drop(Runtime *rt, ListState *ls);
int iter_run(JNIEnv *env, Runtime *rt, Module *m, ListState *ls);

int sync_put(Runtime *rt, const char *arc, int replaceAll, int whole, const char *array, const char *file);
int sync_del(Runtime *rt, const char *arc, const char *array, const char *file);
int sync_keys(Runtime *rt, const char *arc, int strings, const char *creatoDa, const char *array, const char *fileIn, const char *fileOut);
int sync_data(Runtime *rt, const char *arc, int meta, const char *keyArray, const char *keyFile, const char *array, const char *fileIn, const char *fileOut);
int sync_update(Runtime *rt, const char *arc, int mode, const char *array, const char *file, const char *fileOut);
int sync_autocod(Runtime *rt, const char *arc, const char *array, const char *fileOut);
int sync_prez(Runtime *rt);
int doc_json(Runtime *rt, const char *doc, const char *account, int level, int localOnly, const char *out);
int doc_num(Runtime *rt, const char *arc, const char *key);
char *articolo_valido(Runtime *rt, const char *code);

/* files (files.c) */
int form_to_html(Runtime *rt, const char *in, const char *head, const char *out);
int json_with_files(const char *in, const char *out, const char *tag);
char *maps_url(const char *parts[7]);
char *reduce_charset(const char *s);

#endif
