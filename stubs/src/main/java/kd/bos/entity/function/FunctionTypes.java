// Stands in for the platform: the functions and groups offered in formula editors.
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.standin.StandInDb;

public class FunctionTypes {
    private final List<FunctionType> functionTypes = new ArrayList<>();
    private final List<FunctionGroup> functionGroups = new ArrayList<>();

    /** A new copy of the platform's common functions (the stand-in's list: functions/common.json). */
    public static FunctionTypes getCommonFuncs() {
        JSONObject js = JSON.parseObject(StandInDb.resource("functions/common.json"));
        FunctionTypes types = new FunctionTypes();
        for (Object o : js.getJSONArray("groups")) {
            JSONObject g = (JSONObject) o;
            FunctionGroup group = new FunctionGroup();
            group.setId(g.getString("id"));
            group.setName(new LocaleString(g.getString("name")));
            types.functionGroups.add(group);
        }
        for (Object o : js.getJSONArray("functions")) {
            JSONObject f = (JSONObject) o;
            FunctionType type = new FunctionType();
            type.setId(f.getString("id"));
            type.setGroupId(f.getString("groupId"));
            type.setName(new LocaleString(f.getString("name")));
            types.functionTypes.add(type);
        }
        return types;
    }

    public List<FunctionType> getFunctionTypes() {
        return functionTypes;
    }

    public List<FunctionGroup> getFunctionGroups() {
        return functionGroups;
    }

    /** The groups and functions as XML (this stand-in's own format). */
    public static String serializeToXML(FunctionTypes types) {
        StringBuilder sb = new StringBuilder("<FunctionTypes>");
        sb.append("<FunctionGroups>");
        for (FunctionGroup g : types.getFunctionGroups()) {
            sb.append("<FunctionGroup Id=\"").append(escape(g.getId()))
                .append("\" Name=\"").append(escape(text(g.getName()))).append("\"/>");
        }
        sb.append("</FunctionGroups><Functions>");
        for (FunctionType f : types.getFunctionTypes()) {
            sb.append("<FunctionType Id=\"").append(escape(f.getId()))
                .append("\" GroupId=\"").append(escape(f.getGroupId()))
                .append("\" Name=\"").append(escape(text(f.getName()))).append("\"/>");
        }
        return sb.append("</Functions></FunctionTypes>").toString();
    }

    private static String text(LocaleString s) {
        return s == null ? null : s.getLocaleValue();
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
