package svg;

import android.content.res.AssetManager;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import de.seltatec.android.core.utils.graphics.ImageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class SvgLoader {

    /**
     * Reads an SVG asset in which every "#RRGGBB" of searchColor (any letter case) is replaced by
     * replaceColor; alpha is ignored.
     */
    public static SvgImage load(AssetManager assets, String assetName, int searchColor, int replaceColor) throws IOException {
        try (InputStream in = assets.open(assetName)) {
            String text = IOUtils.toString(in, StandardCharsets.UTF_8)
                    .replaceAll("(?i)" + ImageUtils.toHexColor(searchColor), ImageUtils.toHexColor(replaceColor));
            return new SvgImage(SVG.getFromString(text));
        } catch (SVGParseException e) {
            throw new IOException("invalid SVG asset " + assetName, e);
        }
    }
}
