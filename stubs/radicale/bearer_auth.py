# Stand-in for the front server of the CardDAV server: a radicale auth plugin that maps the Bearer token of a request
# to a radicale user and, as a reverse proxy would, turns a chunked request body into one with a Content-Length
# (radicale reads request bodies by Content-Length only).
#
# Use with "[auth] type = bearer_auth" and this folder on PYTHONPATH. The user of a token is asked of the OAuth token
# introspection (RFC 7662) at the URI in the environment variable RADICALE_INTROSPECTION_URI (the stand-in server's
# /oauth/introspect); a request without a token, or with one that is not active, is anonymous.

import io
import json
import os
import urllib.parse
import urllib.request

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
        authorization = environ.get("HTTP_AUTHORIZATION", "")
        if authorization.startswith("Bearer "):
            form = urllib.parse.urlencode({"token": authorization[len("Bearer "):].strip()}).encode()
            with urllib.request.urlopen(os.environ["RADICALE_INTROSPECTION_URI"], form, timeout=10) as response:
                info = json.load(response)
            return (info.get("username", "") if info.get("active") else ""), ""
        return "", ""
