#!/usr/bin/env python3
"""Stand-in for the company server of LorviLio (not the real server): a small
local HTTP server, Python 3.11 standard library only, that answers the same
endpoints the Android app calls (login, lines, trip/collection/justification/
rest upload, justification photos, GPX track) with the same kind of JSON, so
the app's sync code can be exercised end to end.

    python3 stubs/servidor.py [--porta 8765] [--dados stubs/recebido] [--seed stubs/dados.json]

Binds 127.0.0.1 only. Once listening it prints one line "porta=<N>" to stdout
(--porta 0 picks a free port). Every request is a POST with a form-urlencoded
body; every reply is JSON with "erro": false|true ("mensagem" on errors).
Whatever it receives is kept in memory and written to <dados>/estado.json
after every change (and reloaded from there on start); photos go to
<dados>/fotos/<idjustificativa>/<nome>, GPX tracks to <dados>/gpx/<viagem>.gpx.
"""
import argparse
import base64
import binascii
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

AQUI = os.path.dirname(os.path.abspath(__file__))
TIPOS = ("viagens", "coletas", "justificativas", "descansos")


class Erro(Exception):
    """Raised by a handler: becomes {"erro": true, "mensagem": ...}."""


def como_int(valor):
    try:
        return int(str(valor).strip())
    except (TypeError, ValueError):
        return None


class Estado:
    """Everything received, in memory under one lock, mirrored to estado.json."""

    def __init__(self, pasta):
        self.pasta = pasta
        self.arquivo = os.path.join(pasta, "estado.json")
        self.trava = threading.Lock()
        self.dados = {t: [] for t in TIPOS}
        self.dados.update(fotos=[], gpx=[])
        if os.path.exists(self.arquivo):
            with open(self.arquivo, encoding="utf-8") as f:
                self.dados.update(json.load(f))

    def salvar(self):  # call with the lock held
        tmp = self.arquivo + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(self.dados, f, ensure_ascii=False, indent=2)
        os.replace(tmp, self.arquivo)

    def existe(self, tipo, ident):
        with self.trava:
            return ident is not None and any(r["id"] == ident for r in self.dados[tipo])

    def gravar(self, tipo, registro, chave):
        """Insert, or update the record with the same dedupe key; returns its id."""
        with self.trava:
            lista = self.dados[tipo]
            for i, antigo in enumerate(lista):
                if chave(antigo) == chave(registro):
                    lista[i] = {"id": antigo["id"], **registro}
                    break
            else:
                novo_id = max((r["id"] for r in lista), default=0) + 1
                lista.append({"id": novo_id, **registro})
                antigo = lista[-1]
            self.salvar()
            return antigo["id"]

    def anexar(self, tipo, registro, chave):
        """For fotos/gpx: replace the entry with the same key, or append."""
        with self.trava:
            lista = self.dados[tipo]
            lista[:] = [r for r in lista if chave(r) != chave(registro)] + [registro]
            self.salvar()


class Servidor(ThreadingHTTPServer):
    daemon_threads = True

    def __init__(self, endereco, semente, estado):
        super().__init__(endereco, Manipulador)
        self.semente, self.estado = semente, estado


def ler_json(campos):
    try:
        obj = json.loads(campos["json"])
    except (KeyError, ValueError):
        raise Erro("Campo json ausente ou malformado")
    if not isinstance(obj, dict):
        raise Erro("Campo json deve ser um objeto")
    if str(obj.get("idm", "")).strip() == "":
        raise Erro("Campo idm ausente")
    return obj


# ---- endpoints: each gets (server, fields dict) and returns the reply dict ----

def login(srv, c):
    for col in srv.semente["coletadores"]:
        if col["usuario"] == c.get("usuario") and col["senha"] == c.get("senha"):
            publico = {k: col[k] for k in ("id", "usuario", "nome", "cpf", "telefone")}
            return {"erro": False, "coletador": publico, "listaMotivos": srv.semente["motivos"]}
    raise Erro("Usuário ou senha inválidos")


def get_linhas(srv, c):
    # acao/idusuario are RSA-encrypted with a key we don't hold: only check presence.
    if not c.get("acao") or not c.get("idusuario"):
        raise Erro("Parâmetros acao e idusuario são obrigatórios")
    return {"erro": False, "listaLinhas": srv.semente["linhas"]}


def importa_viagem(srv, c):
    v = ler_json(c)
    chave = lambda r: (str(r.get("idm")), str(r.get("usuariocoletador")))
    return {"erro": False, "id": srv.estado.gravar("viagens", v, chave)}


def importa_filho(tipo, campo_viagem):
    """Collections, justifications, rests: belong to a trip we must hold."""
    def tratar(srv, c):
        obj = ler_json(c)
        idviagem = como_int(obj.get(campo_viagem))
        if not srv.estado.existe("viagens", idviagem):
            raise Erro(f"Viagem {obj.get(campo_viagem)!r} não encontrada")
        chave = lambda r: (como_int(r.get(campo_viagem)), str(r.get("idm")))
        return {"erro": False, "id": srv.estado.gravar(tipo, obj, chave)}
    return tratar


def upload_foto(srv, c):
    idj = como_int(c.get("idjustificativa"))
    if not srv.estado.existe("justificativas", idj):
        raise Erro("Justificativa não encontrada")
    nome = c.get("nome", "")
    if not nome or "/" in nome or "\\" in nome or ".." in nome or "\0" in nome:
        raise Erro("Nome de arquivo inválido")
    # newlines are dropped; a raw '+' sent without %-encoding arrives as ' ': take it back
    texto = "".join(c.get("foto", "").replace(" ", "+").split())
    try:
        conteudo = base64.b64decode(texto, validate=True)
    except (binascii.Error, ValueError):
        raise Erro("Foto não é Base64 válido")
    if not conteudo:
        raise Erro("Foto vazia")
    pasta = os.path.join(srv.estado.pasta, "fotos", str(idj))
    os.makedirs(pasta, exist_ok=True)
    with open(os.path.join(pasta, nome), "wb") as f:
        f.write(conteudo)
    registro = {"idjustificativa": idj, "nome": nome, "bytes": len(conteudo)}
    srv.estado.anexar("fotos", registro, lambda r: (r["idjustificativa"], r["nome"]))
    return {"erro": False}


def send_gpx(srv, c):
    idv = como_int(c.get("viagem"))
    if not srv.estado.existe("viagens", idv):
        raise Erro("Viagem não encontrada")
    gpx = c.get("gpx", "")
    if not gpx.strip():
        raise Erro("Campo gpx vazio")
    pasta = os.path.join(srv.estado.pasta, "gpx")
    os.makedirs(pasta, exist_ok=True)
    arquivo = os.path.join(pasta, f"{idv}.gpx")
    with open(arquivo, "w", encoding="utf-8") as f:
        f.write(gpx)
    srv.estado.anexar("gpx", {"viagem": idv, "arquivo": arquivo}, lambda r: r["viagem"])
    return {"erro": False}


ROTAS = {
    "/android_api/login.php": login,
    "/android_api/get_linhas_v2.php": get_linhas,
    "/android_api/actionImportaViagem.php": importa_viagem,
    "/android_api/actionImportaColeta.php": importa_filho("coletas", "viagem"),
    "/android_api/actionImportaJustificativa.php": importa_filho("justificativas", "viagem"),
    "/android_api/actionImportaDescanso.php": importa_filho("descansos", "idviagem"),
    "/fotos/actionUploadFotoJustificativa.php": upload_foto,
    "/android_api/sendgpx.php": send_gpx,
}


class Manipulador(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def responder(self, codigo, corpo):
        dados = json.dumps(corpo, ensure_ascii=False).encode("utf-8")
        self.send_response(codigo)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(dados)))
        self.end_headers()
        self.wfile.write(dados)

    def do_POST(self):
        tamanho = como_int(self.headers.get("Content-Length")) or 0
        corpo = self.rfile.read(tamanho).decode("utf-8", errors="replace")
        rota = ROTAS.get(self.path)
        if rota is None:
            return self.responder(404, {"erro": True, "mensagem": "Endereço não encontrado"})
        campos = {k: v[0] for k, v in parse_qs(corpo, keep_blank_values=True).items()}
        try:
            resposta = rota(self.server, campos)
        except Erro as e:
            resposta = {"erro": True, "mensagem": str(e)}
        except Exception as e:  # never crash on odd input
            resposta = {"erro": True, "mensagem": f"Erro interno: {e}"}
        self.responder(200, resposta)

    def do_GET(self):
        self.responder(405, {"erro": True, "mensagem": "Use POST"})

    def log_message(self, formato, *args):
        sys.stderr.write(f"[servidor] {self.address_string()} {formato % args}\n")


def main():
    p = argparse.ArgumentParser(description="Stand-in for the LorviLio company server")
    p.add_argument("--porta", type=int, default=8765)
    p.add_argument("--dados", default=os.path.join(AQUI, "recebido"))
    p.add_argument("--seed", default=os.path.join(AQUI, "dados.json"))
    a = p.parse_args()
    with open(a.seed, encoding="utf-8") as f:
        semente = json.load(f)
    os.makedirs(a.dados, exist_ok=True)
    srv = Servidor(("127.0.0.1", a.porta), semente, Estado(os.path.abspath(a.dados)))
    print(f"porta={srv.server_address[1]}", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        srv.server_close()


if __name__ == "__main__":
    main()
