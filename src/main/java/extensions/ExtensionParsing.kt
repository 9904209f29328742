package extensions

import org.jivesoftware.smack.xml.XmlPullParser

/** Parsing helpers the providers of this package share. */
internal object ExtensionParsing {

    /** Moves the parser to the end tag of the element that started at initialDepth. */
    fun skipTo(parser: XmlPullParser, initialDepth: Int) {
        while (!(parser.eventType == XmlPullParser.Event.END_ELEMENT && parser.depth == initialDepth)) {
            parser.next()
        }
    }

    /** The text of each child element, by name, of the element that started at initialDepth (repeated names keep all). */
    fun children(parser: XmlPullParser, initialDepth: Int): List<Pair<String, String>> {
        val children = ArrayList<Pair<String, String>>()
        while (true) {
            val event = parser.next()
            if (event == XmlPullParser.Event.START_ELEMENT && parser.depth == initialDepth + 1) {
                val name = parser.name
                children.add(name to parser.nextText())
            } else if (event == XmlPullParser.Event.END_ELEMENT && parser.depth == initialDepth) {
                return children
            }
        }
    }
}
