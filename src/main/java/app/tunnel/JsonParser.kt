package app.tunnel

class JsonParser(private val source: String) {
        /**
         * Index of the next unread character; it is only ever advanced, never moved back.
         */
        private var position = 0

        /**
         * Expects the backslash to be consumed already; decodes one escape and appends the
         * resulting chars to builder.
         */
        fun readEscape(builder: StringBuilder) {
            if (position >= source.length) {
                throw IllegalArgumentException("invalid json")
            }
            when (val escaped = nextChar()) {
                '"', '\\', '/' -> builder.append(escaped)
                'b' -> builder.append('\b')
                'f' -> builder.append('\u000C')
                'n' -> builder.append('\n')
                'r' -> builder.append('\r')
                't' -> builder.append('\t')
                'u' -> {
                    val unit = readUnicodeChar()
                    if (unit.isHighSurrogate()) {
                        // Each nextChar throws at end of input, so a pair cut off after the first
                        // escape fails here as well.
                        if (nextChar() != '\\' || nextChar() != 'u') {
                            throw IllegalArgumentException("invalid json")
                        }
                        val trail = readUnicodeChar()
                        if (!trail.isLowSurrogate()) {
                            throw IllegalArgumentException("invalid json")
                        }
                        builder.append(unit).append(trail)
                    } else if (unit.isLowSurrogate()) {
                        throw IllegalArgumentException("invalid json")
                    } else {
                        builder.append(unit)
                    }
                }
                else -> throw IllegalArgumentException("invalid json")
            }
        }

        fun readObject(): Map<String, Any> {
            skipWhitespace()
            if (nextChar() != '{') {
                throw IllegalArgumentException("invalid json")
            }
            skipWhitespace()
            val values = linkedMapOf<String, Any>()
            // An empty object {} yields an empty map.
            if (peekChar() == '}') {
                position++
            } else {
                while (true) {
                    val key = readString()
                    // A repeated key is rejected instead of overwriting the earlier value.
                    if (values.containsKey(key)) {
                        throw IllegalArgumentException("duplicate json key")
                    }
                    skipWhitespace()
                    if (nextChar() != ':') {
                        throw IllegalArgumentException("invalid json")
                    }
                    skipWhitespace()
                    // Only string and number values are supported; true, null, arrays or nested
                    // objects reach readNumber and fail there because they start with no digit or
                    // minus.
                    values[key] = if (peekChar() == '"') readString() else readNumber()
                    skipWhitespace()
                    when (nextChar()) {
                        ',' -> skipWhitespace()
                        '}' -> break
                        else -> throw IllegalArgumentException("invalid json")
                    }
                }
            }
            skipWhitespace()
            // Anything but whitespace after the closing brace, e.g. "{} x", is rejected.
            if (position != source.length) {
                throw IllegalArgumentException("invalid json")
            }
            return values
        }

        /**
         * Accepts only JSON integers: an optional minus, then a lone 0 or a nonzero digit followed
         * by digits, so "007" fails below and "-" alone fails on the length check; a fraction or
         * exponent stays unread and readObject then fails on the '.' or 'e'.
         */
        fun readNumber(): Long {
            val start = position
            if (peekChar() == '-') {
                position++
            }
            if (position >= source.length) {
                throw IllegalArgumentException("invalid json")
            }
            if (peekChar() == '0') {
                position++
                if (position != source.length && peekChar().isDigit()) {
                    throw IllegalArgumentException("invalid json")
                }
            } else if (peekChar() in '1'..'9') {
                while (position < source.length && source[position].isDigit()) {
                    position++
                }
            } else {
                throw IllegalArgumentException("invalid json")
            }
            // A value outside the Long range, such as 9223372036854775808, makes toLongOrNull
            // return null and is rejected.
            return source.substring(start, position).toLongOrNull()
                ?: throw IllegalArgumentException("invalid json")
        }

        fun readString(): String {
            if (nextChar() != '"') {
                throw IllegalArgumentException("invalid json")
            }
            val result = StringBuilder()
            // Running out of input before the closing quote falls through to the throw after the
            // loop.
            while (position < source.length) {
                when (val character = nextChar()) {
                    '"' -> return result.toString()
                    '\\' -> readEscape(result)
                    else -> {
                        // Raw control characters below U+0020 must appear escaped.
                        if (character < ' ') {
                            throw IllegalArgumentException("invalid json")
                        }
                        // Raw surrogates must also come as a complete high-then-low pair.
                        if (character.isHighSurrogate()) {
                            if (position >= source.length) {
                                throw IllegalArgumentException("invalid json")
                            }
                            val trail = nextChar()
                            if (!trail.isLowSurrogate()) {
                                throw IllegalArgumentException("invalid json")
                            }
                            result.append(character).append(trail)
                        } else if (character.isLowSurrogate()) {
                            throw IllegalArgumentException("invalid json")
                        } else {
                            result.append(character)
                        }
                    }
                }
            }
            throw IllegalArgumentException("invalid json")
        }

        fun readUnicodeChar(): Char {
            if (position + 4 > source.length) {
                throw IllegalArgumentException("invalid json")
            }
            val value = source.substring(position, position + 4).toIntOrNull(16)
                ?: throw IllegalArgumentException("invalid json")
            position += 4
            return value.toChar()
        }

        fun peekChar(): Char = source.getOrNull(position) ?: throw IllegalArgumentException("invalid json")

        fun skipWhitespace() {
            // Only the four JSON whitespace characters are skipped.
            while (position < source.length && source[position] in charArrayOf(' ', '\t', '\r', '\n')) {
                position++
            }
        }

        /**
         * Returns the current character, then advances past it.
         */
        fun nextChar(): Char = peekChar().also { position++ }
    }
