package bb.serialize.terms

import com.google.gson.Gson

/**
 * Turns JSON into terms with gson. LanmeVel.Ring only constructs one, so it has no members yet.
 */
class JsonTermDeserializer(gson: Gson)
