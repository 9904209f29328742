-- Part of the XMPP server set-up of stubs/servers.sh (Prosody, Debian's package): a stand-in for the conference
-- focus (focus.<XMPP host>, the media bridge that keeps a room going), which exists nowhere to be had. It accepts
-- the takeover a host's app asks for when it leaves its conference (<takeover xmlns='http://www.saltim.com/sm'
-- room='...'/>) with an empty result, and does nothing more: it joins no room and keeps none going.
local st = require "util.stanza";

module:hook("iq-set/host/http://www.saltim.com/sm:takeover", function (event)
	event.origin.send(st.reply(event.stanza));
	return true;
end);
