// Stand-in for Fabric Loader's Mixin service bootstrap: lets Mixin know the stand-in service
// can start, which it only can once the stubs jar runs as the JVM's -javaagent.
package standin.mixin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;
import org.spongepowered.asm.service.ServiceInitialisationException;

public class MixinServiceBootstrap implements IMixinServiceBootstrap {

    @Override
    public String getName() {
        return MixinService.NAME;
    }

    @Override
    public String getServiceClassName() {
        return MixinService.class.getName();
    }

    @Override
    public void bootstrap() {
        if (!MixinAgent.isInstalled()) {
            throw new ServiceInitialisationException("the stubs jar is not running as -javaagent");
        }
    }
}
