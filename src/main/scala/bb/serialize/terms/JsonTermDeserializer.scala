package bb.serialize.terms

import com.google.gson.Gson

/**
 * Reads terms from JSON with gson. LanmeVel.Ring only constructs one.
 */
class JsonTermDeserializer(gson: Gson)
