/* Stand-in engine mxlib_mobile: form print HTML, SRVCALL files in JSON, maps URL and accent reduction. */
#include "engine.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

static void html_text(SBuf *sb, const char *s)
{
	for (; *s; s++) {
		switch (*s) {
		case '<': sb_add(sb, "&lt;"); break;
		case '>': sb_add(sb, "&gt;"); break;
		case '&': sb_add(sb, "&amp;"); break;
		case '"': sb_add(sb, "&quot;"); break;
		case '\n': sb_add(sb, "<br>"); break;
		default: sb_addc(sb, *s);
		}
	}
}

/* "~name" is a file of the temp folder holding it (app temp, then database temp) */
static void resolve(Runtime *rt, const char *name, const char *dirHint, char *out, size_t outlen)
{
	if (name[0] != '~') {
		snprintf(out, outlen, "%s", name);
		return;
	}
	if (dirHint) {
		snprintf(out, outlen, "%s/%s", dirHint, name + 1);
		return;
	}
	const char *dirs[2] = { rt->tempApp, rt->tempDb };
	time_t best = -1;
	snprintf(out, outlen, "%s/%s", rt->tempApp, name + 1);
	for (int i = 0; i < 2; i++) {
		char p[MX_PATH + 256];
		struct stat sbuf;
		snprintf(p, sizeof p, "%s/%s", dirs[i], name + 1);
		if (dirs[i][0] && stat(p, &sbuf) == 0 && sbuf.st_mtime >= best) {
			best = sbuf.st_mtime;
			snprintf(out, outlen, "%s", p);
		}
	}
}

int form_to_html(Runtime *rt, const char *in, const char *head, const char *out)
{
	char pin[MX_PATH + 256], phead[2 * MX_PATH + 256], pout[2 * MX_PATH + 256], dir[MX_PATH + 256];
	resolve(rt, in, NULL, pin, sizeof pin);
	snprintf(dir, sizeof dir, "%s", pin);
	char *slash = strrchr(dir, '/');
	if (slash)
		*slash = 0;
	resolve(rt, head, dir, phead, sizeof phead);
	resolve(rt, out, dir, pout, sizeof pout);
	char err[256];
	JVal *root = json_read_file(pin, err, sizeof err);
	if (!root) {
		set_err("%s", err);
		return 1;
	}
	JVal *form = json_get(root, "Form");
	SBuf sb = {0};
	char *headText = read_file(phead, NULL);
	if (headText && strstr(headText, "<html"))
		sb_add(&sb, headText);
	else {
		sb_add(&sb, "<html><head><meta charset=\"UTF-8\">");
		if (headText)
			sb_add(&sb, headText);
		sb_add(&sb, "</head>");
	}
	free(headText);
	sb_add(&sb, "<body>\n");
	char tmp[64];
	for (JVal *e = form ? form->child : NULL; e; e = e->next) {
		const char *type = json_text(json_get(e, "type"), tmp, sizeof tmp);
		if (!strcmp(type, "FORM")) {
			static const char *parts[][2] = { {"_WFTITLE$", "form_title"}, {"_WFHDRTXT$", "form_header"}, {"_WFFTRTXT$", "form_footer"} };
			for (int i = 0; i < 3; i++) {
				JVal *v = json_get(e, parts[i][0]);
				if (v && v->type == J_STR && v->str[0]) {
					sb_printf(&sb, "<div class='%s'>", parts[i][1]);
					html_text(&sb, v->str);
					sb_add(&sb, "</div>\n");
				}
			}
			/* WPRTFORMOPT's sizes (title:header:text:footer), each on an entry of its own */
			static const char *fonts[][2] = { {"_WPDMFONTTITOLO", ".form_title"}, {"_WPDMFONTHEADER", ".form_header"},
				{"_WPDMFONTTESTO", ".input_text_des, .input_text_value, .input_button_value, .listitem_des, .listitem_value"},
				{"_WPDMFONTFOOTER", ".form_footer"} };
			for (int i = 0; i < 4; i++) {
				JVal *v = json_get(e, fonts[i][0]);
				if (v && v->type == J_STR && v->str[0])
					sb_printf(&sb, "<style>%s { font-size: %dpx; }</style>\n", fonts[i][1], atoi(v->str));
			}
		} else if (!strcmp(type, "INPUT")) {
			char t1[64], t2[64], t3[64];
			const char *itype = json_text(json_get(e, "_WITYPE$"), t1, sizeof t1);
			const char *des = json_text(json_get(e, "_WIDES$"), t2, sizeof t2);
			const char *val = json_text(json_get(e, "_WIVALUE$"), t3, sizeof t3);
			if (!strcmp(itype, "BUTTON")) {
				sb_add(&sb, "<div class='input_button_value display_inline_block'>");
				html_text(&sb, val[0] ? val : des);
				sb_add(&sb, "</div>\n");
			} else if (!strcmp(itype, "IMAGE")) {
				sb_add(&sb, "<div class='input_text_des'>");
				html_text(&sb, des);
				sb_add(&sb, "</div><img src=\"");
				html_text(&sb, val);
				sb_add(&sb, "\">\n");
			} else if (strcmp(itype, "DIVIDER")) {
				sb_add(&sb, "<div class='input_text_des'>");
				html_text(&sb, des);
				sb_add(&sb, "</div><div class='input_text_value'>");
				html_text(&sb, val);
				sb_add(&sb, "</div>\n");
			} else
				sb_add(&sb, "<hr>\n");
		}
	}
	sb_add(&sb, "</body></html>\n");
	json_free(root);
	FILE *f = fopen(pout, "wb");
	int ok = f && fwrite(sb.buf, 1, sb.len, f) == sb.len;
	if (f && fclose(f))
		ok = 0;
	free(sb.buf);
	if (!ok) {
		set_err("Scrittura %s non riuscita", pout);
		return 1;
	}
	return 0;
}

static int b64val(int c)
{
	if (c >= 'A' && c <= 'Z') return c - 'A';
	if (c >= 'a' && c <= 'z') return c - 'a' + 26;
	if (c >= '0' && c <= '9') return c - '0' + 52;
	if (c == '+' || c == '-') return 62;
	if (c == '/' || c == '_') return 63;
	return -1;
}

static void b64_decode(SBuf *out, const char *s)
{
	unsigned acc = 0;
	int bits = 0;
	for (; *s; s++) {
		int v = b64val((unsigned char)*s);
		if (v < 0)
			continue;
		acc = (acc << 6) | v;
		bits += 6;
		if (bits >= 8) {
			bits -= 8;
			sb_addc(out, (char)((acc >> bits) & 0xFF));
		}
	}
}

typedef struct { const char *dir; const char *tag; int n; int err; } FileWalk;

/* replaces each object holding the tag with the path of the file written from it */
static void walk_files(FileWalk *w, JVal *v)
{
	for (JVal *c = v->child; c; c = c->next) {
		if (c->type != J_OBJ && c->type != J_ARR)
			continue;
		JVal *content = c->type == J_OBJ ? json_get(c, w->tag) : NULL;
		if (!content) {
			walk_files(w, c);
			continue;
		}
		SBuf data = {0};
		sb_add(&data, "");
		if (content->type == J_STR)
			b64_decode(&data, content->str);
		else
			for (JVal *chunk = content->child; chunk; chunk = chunk->next)
				if (chunk->type == J_STR)
					b64_decode(&data, chunk->str);
		char tmp[64], name[256], path[MX_PATH + 300];
		const char *given = json_text(json_get(c, "NomeFile"), tmp, sizeof tmp);
		const char *base = strrchr(given, '/') ? strrchr(given, '/') + 1 : given;
		if (base[0])
			snprintf(name, sizeof name, "%s", base);
		else
			snprintf(name, sizeof name, "%s_%d.bin", c->key ? c->key : "file", ++w->n);
		snprintf(path, sizeof path, "%s/%s", w->dir, name);
		FILE *f = fopen(path, "wb");
		if (!f || fwrite(data.buf, 1, data.len, f) != data.len)
			w->err = 1;
		if (f)
			fclose(f);
		free(data.buf);
		json_free(c->child);
		c->child = NULL;
		c->type = J_STR;
		c->str = strdup(path);
	}
}

int json_with_files(const char *in, const char *out, const char *tag)
{
	char err[256];
	JVal *root = json_read_file(in, err, sizeof err);
	if (!root) {
		set_err("%s", err);
		return 1;
	}
	char dir[MX_PATH];
	snprintf(dir, sizeof dir, "%s", out);
	char *slash = strrchr(dir, '/');
	if (slash)
		*slash = 0;
	else
		strcpy(dir, ".");
	FileWalk w = { dir, tag, 0, 0 };
	walk_files(&w, root);
	int rc = w.err || !json_write_file(out, root);
	json_free(root);
	if (rc)
		set_err("Scrittura file da %s non riuscita", in);
	return rc;
}

static void url_encode(SBuf *sb, const char *s)
{
	for (; *s; s++) {
		unsigned char c = *s;
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || strchr("-_.~", c))
			sb_addc(sb, c);
		else if (c == ' ')
			sb_addc(sb, '+');
		else
			sb_printf(sb, "%%%02X", c);
	}
}

/* query (or address, city, province, postcode, ISO country, country) to a maps search URL */
char *maps_url(const char *p[7])
{
	SBuf sb = {0};
	if (!strncmp(p[0], "http://", 7) || !strncmp(p[0], "https://", 8) || !strncmp(p[0], "geo:", 4)) {
		sb_add(&sb, p[0]);
		return sb.buf;
	}
	SBuf q = {0};
	sb_add(&q, "");
	if (p[0][0])
		sb_add(&q, p[0]);
	else
		for (int i = 1; i < 7; i++) {
			if (!p[i][0] || (i == 5 && p[6][0]))
				continue; /* the ISO code only when the country name is missing */
			if (q.len)
				sb_add(&q, ", ");
			sb_add(&q, p[i]);
		}
	sb_add(&sb, "https://www.google.com/maps/search/?api=1&query=");
	url_encode(&sb, q.buf);
	free(q.buf);
	return sb.buf;
}

/* accented Latin letters (UTF-8) to their plain letters */
char *reduce_charset(const char *s)
{
	static const char *map[64] = {
		"A", "A", "A", "A", "A", "A", "AE", "C", "E", "E", "E", "E", "I", "I", "I", "I",
		"D", "N", "O", "O", "O", "O", "O", NULL, "O", "U", "U", "U", "U", "Y", "TH", "ss",
		"a", "a", "a", "a", "a", "a", "ae", "c", "e", "e", "e", "e", "i", "i", "i", "i",
		"d", "n", "o", "o", "o", "o", "o", NULL, "o", "u", "u", "u", "u", "y", "th", "y",
	};
	SBuf sb = {0};
	sb_add(&sb, "");
	for (const unsigned char *p = (const unsigned char *)s; *p; p++) {
		if (p[0] == 0xC3 && p[1] >= 0x80 && p[1] <= 0xBF && map[p[1] - 0x80]) {
			sb_add(&sb, map[p[1] - 0x80]);
			p++;
		} else
			sb_addc(&sb, *p);
	}
	return sb.buf;
}
