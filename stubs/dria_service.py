#!/usr/bin/env python3
"""STAND-IN for the clinical AI service that DriaApi calls (the real one, a retrieval and
language-model backend, can't be had here). It answers DriaApi's four calls in the shapes DriaApi
reads, each reply built from what the request carries; it gives no medical advice.

Usage: python3 stubs/dria_service.py PORT   (serves on 127.0.0.1)
"""
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def items(text, sep=r"[,;\n]"):
    return [t.strip() for t in re.split(sep, text or "") if t.strip()]


def consultar(b):
    history = b.get("history", [])
    asked = sum(1 for m in history if m.get("role") == "user")
    return {"answer": f"Sobre «{b.get('query', '')}»: orientación general en modo {b.get('mode')}, "
                      f"con {len(history)} mensajes previos ({asked} preguntas). Consulte a su médico.",
            "mode": b.get("mode")}


def laboratorio(b):
    values = items(b.get("texto_laboratorio"))
    patient = f"edad {b.get('edad') or 'N/D'}, sexo {b.get('sexo') or 'N/D'}"
    return {"orientacion": f"Se recibieron {len(values)} valores ({', '.join(values)}) para paciente de {patient}.",
            "nota": f"Síntomas referidos: {b.get('sintomas') or 'ninguno'}. Orientación, no diagnóstico.",
            "acciones": [f"Comentar «{v}» con su médico" for v in values],
            "mode": b.get("mode")}


def expediente(b):
    motivo = b.get("motivo") or "sin motivo"
    alergias = items(b.get("alergias"))
    return {"orientacion": f"Para {b.get('rol')}: motivo «{motivo}»; signos vitales: {b.get('signos_vitales') or 'no registrados'}.",
            "alertas": [f"Alergia a {a}: evitar" for a in alergias] + [f"Enfermedad crónica: {c}" for c in items(b.get("cronicas"))],
            "acciones": [f"Revisar medicamento {m}" for m in items(b.get("medicamentos"), r"\n")] + ["Completar exploración física"],
            "diagnosticos": [{"diagnostico": f"Diferencial de «{motivo}»"}],
            "mode": b.get("mode")}


ROUTES = {"/api/consultar": consultar, "/api/laboratorio/analizar": laboratorio,
          "/api/expediente/analizar": expediente}


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, obj):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.reply(200, {"status": "ok"}) if self.path == "/health" else self.reply(404, {"error": self.path})

    def do_POST(self):
        route = ROUTES.get(self.path)
        if route is None:
            return self.reply(404, {"error": self.path})
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        self.reply(200, route(json.loads(body or b"{}")))


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
