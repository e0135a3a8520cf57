/*
 * Builds the ordered list of calculation handlers for one general backup definition, adding them
 * in a fixed sequence with the general suggestion handler always last. Two flags on the definition
 * decide the membership of the list. isSpecial drops the general plan handler and both
 * equipment-based handlers. isSpecialReq inserts the special requirement handler just before the
 * suggestion handler.
 */
package kd.mmc.mds.common.probability.generalbackup.builder;

import java.util.ArrayList;
import java.util.List;

import kd.mmc.mds.common.probability.generalbackup.handler.AbstractGeneralBackupCalcHandler;
import kd.mmc.mds.common.probability.generalbackup.handler.ForecastByEqHandler;
import kd.mmc.mds.common.probability.generalbackup.handler.ForecastByTimeHandler;
import kd.mmc.mds.common.probability.generalbackup.handler.GeneralHisUseHandler;
import kd.mmc.mds.common.probability.generalbackup.handler.GeneralPlanHandler;
import kd.mmc.mds.common.probability.generalbackup.handler.GeneralSuggestHandler;
import kd.mmc.mds.common.probability.generalbackup.handler.SpecialReqHandler;
import kd.mmc.mds.common.probability.generalbackup.handler.Target4EqHandler;
import kd.mmc.mds.common.probability.generalbackup.handler.Target4TimeHandler;
import kd.mmc.mds.common.probability.generalbackup.handler.TargetMaterialDetailHandler;
import kd.mmc.mds.common.probability.model.GeneralBackupDef;

/**
 * description: generate calculate handler builder
 */
public class GeneralHandBuilder {

    /**
     * Definition that decides which handlers are built; it may be null and is only read in
     * build().
     */
    private GeneralBackupDef def;

    public GeneralHandBuilder(GeneralBackupDef def){
        this.def = def;
    }

    public List<AbstractGeneralBackupCalcHandler> build() {
        // At most nine handlers are ever added, so the initial capacity of 16 never has to grow.
        List<AbstractGeneralBackupCalcHandler> handlers = new ArrayList<>(16);
        // A null definition yields an empty list rather than null.
        if (def != null) {
            //生成通用备货计划清单
            if (!def.isSpecial()){
                handlers.add(new GeneralPlanHandler());
            }

            // 生成历史用量
            handlers.add(new GeneralHisUseHandler());

            // 生成目标计划量
            handlers.add(new TargetMaterialDetailHandler());

            // 基于时间的目标计划量
            handlers.add(new Target4TimeHandler());

            // 基于时间的预测
            handlers.add(new ForecastByTimeHandler());

            // Example: with isSpecial true and isSpecialReq true, the list is history use, target
            // material detail, target by time, forecast by time, special requirement and
            // suggestion, which is six handlers.
            if (!def.isSpecial()){
                // 基于未来设备的目标量
                handlers.add(new Target4EqHandler());

                // 基于未来设备的预测
                handlers.add(new ForecastByEqHandler());
            }

            // Checked separately from isSpecial, so special requirements can be added to either
            // kind of definition.
            if (def.isSpecialReq()) {
                // 生成特殊需求
                handlers.add(new SpecialReqHandler());
            }
            // 生成通用备货建议
            handlers.add(new GeneralSuggestHandler());


        }
        return handlers;
    }

}
