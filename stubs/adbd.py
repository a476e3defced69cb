#!/usr/bin/env python3
"""Stand-in for the device's adbd, on loopback, for GA's ADB self-connection.

--pair-port takes pairings: a 4-byte big-endian length and the code, then the same for the
client's X.509 certificate (DER); it answers 1 and remembers the certificate's RSA key when the
code is --code, else 0. --port speaks the ADB wire protocol: CNXN, an AUTH token that must be
signed by a paired key (otherwise the connection is closed), then OPEN "shell:<cmd>" streams that
run <cmd> with /bin/sh and send its output as WRTE, closing the stream (CLSE) when it exits.
"""
import argparse, os, socket, struct, subprocess, threading

CNXN, AUTH, OPEN, OKAY, CLSE, WRTE = (struct.unpack('<I', c)[0] for c in (b'CNXN', b'AUTH', b'OPEN', b'OKAY', b'CLSE', b'WRTE'))
SHA1_INFO = bytes.fromhex('3021300906052b0e03021a05000414')
keys = []  # (n, e) of each paired key


def der(b, i):
    """(tag, start, end) of the DER element at i."""
    tag, n, i = b[i], b[i + 1], i + 2
    if n & 0x80:
        size, n = n & 0x7f, int.from_bytes(b[i:i + (n & 0x7f)], 'big')
        i += size
    return tag, i, i + n


def children(b, start, end):
    out = []
    while start < end:
        el = der(b, start)
        out.append(el)
        start = el[2]
    return out


def rsa_key(cert):
    """(n, e) from the subjectPublicKeyInfo of a DER certificate."""
    _, s, e = der(cert, 0)
    tbs = children(cert, *der(cert, s)[1:])
    if tbs[0][0] == 0xa0:  # [0] version
        tbs = tbs[1:]
    spki = children(cert, tbs[5][1], tbs[5][2])
    _, bs, be = spki[1]
    _, ks, ke = der(cert, bs + 1)  # past the BIT STRING's unused-bits byte
    n, e = children(cert, ks, ke)
    return int.from_bytes(cert[n[1]:n[2]], 'big'), int.from_bytes(cert[e[1]:e[2]], 'big')


def verified(token, sig):
    for n, e in keys:
        k = (n.bit_length() + 7) // 8
        m = pow(int.from_bytes(sig, 'big'), e, n).to_bytes(k, 'big')
        t = SHA1_INFO + token
        if m == b'\x00\x01' + b'\xff' * (k - 3 - len(t)) + b'\x00' + t:
            return True
    return False


def read_exact(s, n):
    buf = b''
    while len(buf) < n:
        part = s.recv(n - len(buf))
        if not part:
            raise EOFError
        buf += part
    return buf


def pair_server(sock, code):
    while True:
        c, _ = sock.accept()
        with c:
            try:
                got = read_exact(c, struct.unpack('>I', read_exact(c, 4))[0]).decode()
                cert = read_exact(c, struct.unpack('>I', read_exact(c, 4))[0])
                ok = got == code
                if ok:
                    keys.append(rsa_key(cert))
                c.sendall(b'\x01' if ok else b'\x00')
            except (EOFError, OSError, IndexError, ValueError):
                pass


class Conn:
    def __init__(self, sock):
        self.sock, self.lock, self.next_id, self.procs = sock, threading.Lock(), 1, {}

    def send(self, cmd, a0, a1, data=b''):
        with self.lock:
            self.sock.sendall(struct.pack('<6I', cmd, a0, a1, len(data), sum(data) & 0xffffffff, cmd ^ 0xffffffff) + data)

    def read(self):
        cmd, a0, a1, n, _, _ = struct.unpack('<6I', read_exact(self.sock, 24))
        return cmd, a0, a1, read_exact(self.sock, n)

    def run(self):
        try:
            if self.read()[0] != CNXN:
                return
            token = os.urandom(20)
            self.send(AUTH, 1, 0, token)
            cmd, a0, _, sig = self.read()
            if cmd != AUTH or a0 != 2 or not verified(token, sig):
                return  # only paired keys are let in
            self.send(CNXN, 0x01000001, 1024 * 1024, b'device::ro.product.name=stand-in;\0')
            while True:
                cmd, a0, a1, data = self.read()
                if cmd == OPEN:
                    self.open(a0, data.rstrip(b'\0').decode())
                elif cmd == CLSE and a1 in self.procs:
                    self.procs.pop(a1).kill()
        except (EOFError, OSError):
            pass
        finally:
            for p in self.procs.values():
                p.kill()
            self.sock.close()

    def open(self, local, dest):
        if not dest.startswith('shell:'):
            self.send(CLSE, 0, local)
            return
        remote, self.next_id = self.next_id, self.next_id + 1
        p = subprocess.Popen(['/bin/sh', '-c', dest[6:]], stdout=subprocess.PIPE, stderr=subprocess.STDOUT, stdin=subprocess.DEVNULL)
        self.procs[remote] = p
        self.send(OKAY, remote, local)
        threading.Thread(target=self.pump, args=(p, remote, local), daemon=True).start()

    def pump(self, p, remote, local):
        try:
            for chunk in iter(lambda: p.stdout.read1(4096), b''):
                self.send(WRTE, remote, local, chunk)
            p.wait()
            if self.procs.pop(remote, None):
                self.send(CLSE, remote, local)
        except OSError:
            pass


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--port', type=int, required=True)
    ap.add_argument('--pair-port', type=int, required=True)
    ap.add_argument('--code', required=True)
    args = ap.parse_args()
    socks = []
    for port in (args.port, args.pair_port):
        s = socket.socket()
        s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        s.bind(('127.0.0.1', port))
        s.listen()
        socks.append(s)
    threading.Thread(target=pair_server, args=(socks[1], args.code), daemon=True).start()
    print('adbd ready', flush=True)
    while True:
        c, _ = socks[0].accept()
        threading.Thread(target=Conn(c).run, daemon=True).start()


if __name__ == '__main__':
    main()
