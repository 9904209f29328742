-- Part of the XMPP server set-up of stubs/servers.sh (Prosody, Debian's package): lets the users of the
-- PubSub service's parent domain create nodes on it, as the app's one-time-key announcements do. Prosody's
-- mod_pubsub leaves node creation to the server's admins; a node's creator then owns it as usual.
local jid_host = require "util.jid".host;
local domain = module.host:gsub("^[^.]+%.", "");
local service = module:depends("pubsub").get_service();
local admin_affiliation = service.config.get_affiliation;

service.config.get_affiliation = function (jid, node, action)
	local affiliation = admin_affiliation(jid, node, action);
	if affiliation == nil and action == "create" and jid_host(jid) == domain then
		return "owner";
	end
	return affiliation;
end
