# Stand-in for the front server of the CardDAV server: a radicale auth plugin that maps the Bearer token of a request
# to a radicale user and, as a reverse proxy would, turns a chunked request body into one with a Content-Length
# (radicale reads request bodies by Content-Length only).
#
# Use with "[auth] type = bearer_auth" and this folder on PYTHONPATH. The tokens are read from the environment
# variable RADICALE_BEARER_TOKENS as "token=user" pairs separated by commas; any other request is anonymous.

import io
import os

from radicale.auth import none


def _dechunk(environ):
    if environ.get("HTTP_TRANSFER_ENCODING", "").lower() != "chunked" or environ.get("CONTENT_LENGTH"):
        return
    stream, body = environ["wsgi.input"], b""
    while True:
        size = int(stream.readline().split(b";")[0].strip() or b"0", 16)
        if size == 0:
            stream.readline()
            break
        body += stream.read(size)
        stream.readline()
    environ["wsgi.input"] = io.BytesIO(body)
    environ["CONTENT_LENGTH"] = str(len(body))


class Auth(none.Auth):

    def get_external_login(self, environ):
        _dechunk(environ)
        tokens = dict(pair.split("=", 1) for pair in os.environ.get("RADICALE_BEARER_TOKENS", "").split(",") if "=" in pair)
        authorization = environ.get("HTTP_AUTHORIZATION", "")
        if authorization.startswith("Bearer "):
            return tokens.get(authorization[len("Bearer "):].strip(), ""), ""
        return "", ""
