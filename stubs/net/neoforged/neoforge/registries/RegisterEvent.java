// Stand-in for NeoForge's RegisterEvent (NeoForge is not served here): the host posts it on the
// mod bus once, and each DeferredRegister fills the built-in registry then.
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {
}
