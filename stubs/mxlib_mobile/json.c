/* Stand-in engine mxlib_mobile: a small JSON tree (parse, build, write) for the sync and SRVCALL files. */
#include "json.h"

#include <ctype.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

void sb_addn(SBuf *sb, const char *s, size_t n)
{
	if (sb->len + n + 1 > sb->cap) {
		size_t cap = sb->cap ? sb->cap : 256;
		while (sb->len + n + 1 > cap)
			cap *= 2;
		sb->buf = realloc(sb->buf, cap);
		sb->cap = cap;
	}
	memcpy(sb->buf + sb->len, s, n);
	sb->len += n;
	sb->buf[sb->len] = 0;
}

void sb_add(SBuf *sb, const char *s) { sb_addn(sb, s, strlen(s)); }
void sb_addc(SBuf *sb, char c) { sb_addn(sb, &c, 1); }

void sb_printf(SBuf *sb, const char *fmt, ...)
{
	char tmp[1024];
	va_list ap;
	va_start(ap, fmt);
	int n = vsnprintf(tmp, sizeof tmp, fmt, ap);
	va_end(ap);
	sb_addn(sb, tmp, n < (int)sizeof tmp ? (size_t)n : sizeof tmp - 1);
}

char *read_file(const char *path, size_t *len)
{
	FILE *f = fopen(path, "rb");
	if (!f)
		return NULL;
	SBuf sb = {0};
	char tmp[8192];
	size_t n;
	while ((n = fread(tmp, 1, sizeof tmp, f)) > 0)
		sb_addn(&sb, tmp, n);
	fclose(f);
	if (!sb.buf)
		sb_add(&sb, "");
	if (len)
		*len = sb.len;
	return sb.buf;
}

/* numbers print as integers when they are whole, else with up to 15 significant digits */
void fmt_num(char *out, size_t outlen, double d)
{
	if (d == floor(d) && fabs(d) < 1e15)
		snprintf(out, outlen, "%.0f", d);
	else
		snprintf(out, outlen, "%.15g", d);
}

JVal *json_new(int type)
{
	JVal *v = calloc(1, sizeof *v);
	v->type = type;
	return v;
}

JVal *json_str(const char *s)
{
	JVal *v = json_new(J_STR);
	v->str = strdup(s ? s : "");
	return v;
}

JVal *json_num(double d)
{
	JVal *v = json_new(J_NUM);
	v->num = d;
	return v;
}

void json_free(JVal *v)
{
	while (v) {
		JVal *next = v->next;
		json_free(v->child);
		free(v->str);
		free(v->key);
		free(v);
		v = next;
	}
}

void json_add(JVal *c, const char *key, JVal *v)
{
	if (key)
		v->key = strdup(key);
	JVal **p = &c->child;
	while (*p)
		p = &(*p)->next;
	*p = v;
}

void json_set(JVal *obj, const char *key, JVal *v)
{
	for (JVal **p = &obj->child; *p; p = &(*p)->next) {
		if ((*p)->key && strcmp((*p)->key, key) == 0) {
			JVal *old = *p;
			v->key = strdup(key);
			v->next = old->next;
			*p = v;
			old->next = NULL;
			json_free(old);
			return;
		}
	}
	json_add(obj, key, v);
}

JVal *json_get(const JVal *obj, const char *key)
{
	if (!obj || obj->type != J_OBJ)
		return NULL;
	for (JVal *c = obj->child; c; c = c->next)
		if (c->key && strcmp(c->key, key) == 0)
			return c;
	return NULL;
}

int json_len(const JVal *arr)
{
	int n = 0;
	if (arr && (arr->type == J_ARR || arr->type == J_OBJ))
		for (JVal *c = arr->child; c; c = c->next)
			n++;
	return n;
}

const char *json_text(const JVal *v, char *tmp, size_t tmplen)
{
	if (!v)
		return "";
	if (v->type == J_STR)
		return v->str;
	if (v->type == J_NUM) {
		fmt_num(tmp, tmplen, v->num);
		return tmp;
	}
	if (v->type == J_BOOL)
		return v->num ? "true" : "false";
	return "";
}

typedef struct { const char *p; const char *err; } Parser;

static void skip_ws(Parser *ps)
{
	while (*ps->p && isspace((unsigned char)*ps->p))
		ps->p++;
}

static void put_utf8(SBuf *sb, unsigned cp)
{
	char b[4];
	if (cp < 0x80) { b[0] = cp; sb_addn(sb, b, 1); }
	else if (cp < 0x800) { b[0] = 0xC0 | (cp >> 6); b[1] = 0x80 | (cp & 0x3F); sb_addn(sb, b, 2); }
	else if (cp < 0x10000) { b[0] = 0xE0 | (cp >> 12); b[1] = 0x80 | ((cp >> 6) & 0x3F); b[2] = 0x80 | (cp & 0x3F); sb_addn(sb, b, 3); }
	else { b[0] = 0xF0 | (cp >> 18); b[1] = 0x80 | ((cp >> 12) & 0x3F); b[2] = 0x80 | ((cp >> 6) & 0x3F); b[3] = 0x80 | (cp & 0x3F); sb_addn(sb, b, 4); }
}

static char *parse_string(Parser *ps)
{
	SBuf sb = {0};
	ps->p++; /* opening quote */
	sb_add(&sb, "");
	while (*ps->p && *ps->p != '"') {
		if (*ps->p == '\\') {
			ps->p++;
			char c = *ps->p;
			if (!c)
				break;
			ps->p++;
			switch (c) {
			case 'n': sb_addc(&sb, '\n'); break;
			case 't': sb_addc(&sb, '\t'); break;
			case 'r': sb_addc(&sb, '\r'); break;
			case 'b': sb_addc(&sb, '\b'); break;
			case 'f': sb_addc(&sb, '\f'); break;
			case 'u': {
				unsigned cp = 0;
				for (int i = 0; i < 4 && isxdigit((unsigned char)*ps->p); i++, ps->p++)
					cp = cp * 16 + (isdigit((unsigned char)*ps->p) ? *ps->p - '0' : (tolower((unsigned char)*ps->p) - 'a' + 10));
				if (cp >= 0xD800 && cp < 0xDC00 && ps->p[0] == '\\' && ps->p[1] == 'u') {
					unsigned lo = 0;
					ps->p += 2;
					for (int i = 0; i < 4 && isxdigit((unsigned char)*ps->p); i++, ps->p++)
						lo = lo * 16 + (isdigit((unsigned char)*ps->p) ? *ps->p - '0' : (tolower((unsigned char)*ps->p) - 'a' + 10));
					cp = 0x10000 + ((cp - 0xD800) << 10) + (lo - 0xDC00);
				}
				put_utf8(&sb, cp);
				break;
			}
			default: sb_addc(&sb, c);
			}
		} else {
			sb_addc(&sb, *ps->p++);
		}
	}
	if (*ps->p != '"') {
		ps->err = "stringa non terminata";
		free(sb.buf);
		return NULL;
	}
	ps->p++;
	return sb.buf;
}

static JVal *parse_value(Parser *ps, int depth)
{
	skip_ws(ps);
	if (depth > 200) {
		ps->err = "annidamento eccessivo";
		return NULL;
	}
	char c = *ps->p;
	if (c == '{' || c == '[') {
		JVal *v = json_new(c == '{' ? J_OBJ : J_ARR);
		char close = c == '{' ? '}' : ']';
		ps->p++;
		skip_ws(ps);
		if (*ps->p == close) {
			ps->p++;
			return v;
		}
		for (;;) {
			char *key = NULL;
			skip_ws(ps);
			if (v->type == J_OBJ) {
				if (*ps->p != '"') {
					ps->err = "nome atteso";
					json_free(v);
					return NULL;
				}
				key = parse_string(ps);
				skip_ws(ps);
				if (!key || *ps->p != ':') {
					ps->err = ps->err ? ps->err : "':' atteso";
					free(key);
					json_free(v);
					return NULL;
				}
				ps->p++;
			}
			JVal *item = parse_value(ps, depth + 1);
			if (!item) {
				free(key);
				json_free(v);
				return NULL;
			}
			json_add(v, NULL, item);
			item->key = key;
			skip_ws(ps);
			if (*ps->p == ',') {
				ps->p++;
				continue;
			}
			if (*ps->p == close) {
				ps->p++;
				return v;
			}
			ps->err = "',' atteso";
			json_free(v);
			return NULL;
		}
	}
	if (c == '"') {
		char *s = parse_string(ps);
		if (!s)
			return NULL;
		JVal *v = json_new(J_STR);
		v->str = s;
		return v;
	}
	if (strncmp(ps->p, "true", 4) == 0 || strncmp(ps->p, "false", 5) == 0) {
		JVal *v = json_new(J_BOOL);
		v->num = *ps->p == 't';
		ps->p += v->num ? 4 : 5;
		return v;
	}
	if (strncmp(ps->p, "null", 4) == 0) {
		ps->p += 4;
		return json_new(J_NULL);
	}
	char *end;
	double d = strtod(ps->p, &end);
	if (end == ps->p) {
		ps->err = "valore non valido";
		return NULL;
	}
	ps->p = end;
	return json_num(d);
}

JVal *json_parse(const char *text, char *err, size_t errlen)
{
	Parser ps = { text, NULL };
	JVal *v = parse_value(&ps, 0);
	if (v) {
		skip_ws(&ps);
		if (*ps.p) {
			json_free(v);
			v = NULL;
			ps.err = "testo dopo il valore";
		}
	}
	if (!v && err)
		snprintf(err, errlen, "JSON non valido: %s (posizione %ld)", ps.err ? ps.err : "?", (long)(ps.p - text));
	return v;
}

JVal *json_read_file(const char *path, char *err, size_t errlen)
{
	char *text = read_file(path, NULL);
	if (!text) {
		if (err)
			snprintf(err, errlen, "File non leggibile: %s", path);
		return NULL;
	}
	JVal *v = json_parse(text, err, errlen);
	free(text);
	return v;
}

static void write_string(SBuf *sb, const char *s)
{
	sb_addc(sb, '"');
	for (; *s; s++) {
		unsigned char c = *s;
		switch (c) {
		case '"': sb_add(sb, "\\\""); break;
		case '\\': sb_add(sb, "\\\\"); break;
		case '\n': sb_add(sb, "\\n"); break;
		case '\r': sb_add(sb, "\\r"); break;
		case '\t': sb_add(sb, "\\t"); break;
		default:
			if (c < 0x20)
				sb_printf(sb, "\\u%04x", c);
			else
				sb_addc(sb, c);
		}
	}
	sb_addc(sb, '"');
}

void json_write(SBuf *sb, const JVal *v)
{
	char tmp[64];
	switch (v->type) {
	case J_NULL: sb_add(sb, "null"); break;
	case J_BOOL: sb_add(sb, v->num ? "true" : "false"); break;
	case J_NUM: fmt_num(tmp, sizeof tmp, v->num); sb_add(sb, tmp); break;
	case J_STR: write_string(sb, v->str); break;
	default:
		sb_addc(sb, v->type == J_OBJ ? '{' : '[');
		for (JVal *c = v->child; c; c = c->next) {
			if (c != v->child)
				sb_addc(sb, ',');
			if (v->type == J_OBJ) {
				write_string(sb, c->key ? c->key : "");
				sb_addc(sb, ':');
			}
			json_write(sb, c);
		}
		sb_addc(sb, v->type == J_OBJ ? '}' : ']');
	}
}

int json_write_file(const char *path, const JVal *v)
{
	SBuf sb = {0};
	json_write(&sb, v);
	FILE *f = fopen(path, "wb");
	int ok = f && fwrite(sb.buf, 1, sb.len, f) == sb.len;
	if (f && fclose(f) != 0)
		ok = 0;
	free(sb.buf);
	return ok;
}
