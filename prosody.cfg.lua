-- Local XMPP server that the tests log in to: plain c2s on 127.0.0.1:5222, in-band registration.
-- run-tests.sh sets PROSODY_DATA to a fresh folder, so each run registers its accounts anew.
data_path = ENV_PROSODY_DATA
pidfile = ENV_PROSODY_DATA .. "/prosody.pid"
log = ENV_PROSODY_DATA .. "/prosody.log"
certificates = ENV_PROSODY_DATA
run_as_root = true
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "disco", "register", "posix" }
modules_disabled = { "s2s", "http" }
allow_registration = true
min_seconds_between_registrations = 0
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"

VirtualHost "localhost"
