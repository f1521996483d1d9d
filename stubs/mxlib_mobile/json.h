/* Stand-in engine mxlib_mobile: a small JSON tree (parse, build, write) for the sync and SRVCALL files. */
#ifndef MX_JSON_H
#define MX_JSON_H

#include <stddef.h>

enum { J_NULL, J_BOOL, J_NUM, J_STR, J_ARR, J_OBJ };

typedef struct JVal {
	int type;
	double num;            /* J_NUM, J_BOOL (0/1) */
	char *str;             /* J_STR */
	char *key;             /* member name when inside an object */
	struct JVal *child;    /* J_ARR, J_OBJ: first element */
	struct JVal *next;     /* next sibling */
} JVal;

typedef struct { char *buf; size_t len, cap; } SBuf;

JVal *json_parse(const char *text, char *err, size_t errlen);
JVal *json_read_file(const char *path, char *err, size_t errlen);
void json_free(JVal *v);

JVal *json_new(int type);
JVal *json_str(const char *s);
JVal *json_num(double d);
void json_add(JVal *container, const char *key, JVal *v); /* appends (key NULL in arrays) */
void json_set(JVal *obj, const char *key, JVal *v);       /* replaces a member or appends */
JVal *json_get(const JVal *obj, const char *key);
int json_len(const JVal *arr);
/* text of a string or number member ("" when absent) */
const char *json_text(const JVal *v, char *tmp, size_t tmplen);

void json_write(SBuf *sb, const JVal *v);
int json_write_file(const char *path, const JVal *v);

void sb_add(SBuf *sb, const char *s);
void sb_addn(SBuf *sb, const char *s, size_t n);
void sb_addc(SBuf *sb, char c);
void sb_printf(SBuf *sb, const char *fmt, ...);
char *read_file(const char *path, size_t *len);
void fmt_num(char *out, size_t outlen, double d);

#endif
