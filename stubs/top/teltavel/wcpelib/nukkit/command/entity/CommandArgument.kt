// Stand-in for WcpeLib's command argument: a missing word takes ignoreArg, or the command is refused without it.
package top.teltavel.wcpelib.nukkit.command.entity

class CommandArgument(val name: String, val ignoreArg: String?) {
    class Builder(private val name: String) {
        private var ignoreArg: String? = null

        fun ignoreArg(ignoreArg: String) = apply { this.ignoreArg = ignoreArg }

        fun build() = CommandArgument(name, ignoreArg)
    }
}
