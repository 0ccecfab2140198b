-- Local XMPP server that the tests log in to: c2s on 127.0.0.1:5222 with TLS required, in-band registration.
-- plain.localhost offers no TLS, to show that the client refuses to log in without it.
-- run-tests.sh sets PROSODY_DATA to a fresh folder, with a new localhost certificate, so each run registers its accounts anew.
data_path = ENV_PROSODY_DATA
pidfile = ENV_PROSODY_DATA .. "/prosody.pid"
log = ENV_PROSODY_DATA .. "/prosody.log"
certificates = ENV_PROSODY_DATA
run_as_root = true
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "disco", "tls", "register", "posix" }
modules_disabled = { "s2s", "http" }
allow_registration = true
min_seconds_between_registrations = 0
c2s_require_encryption = true
authentication = "internal_hashed"

VirtualHost "localhost"

VirtualHost "plain.localhost"
    modules_disabled = { "tls" }
    c2s_require_encryption = false
