package translation
class Translator { def translate(file: String, name: String): String = ??? }
