/*
 * Creates WeChat Pay orders, checks their payment state and handles the asynchronous payment
 * notification, all through signed XML sent to or received from the WeChat Pay API. weChatPayPost
 * builds an Order in memory and persists it only after the unified-order response is signed
 * correctly and reports success. The other two methods look that order up by its trade number and
 * move it from WAIT to SUCCESS or FAIL. Both run the success handling and SMS only while the order
 * is still in WAIT. The callback sets successReturn to 1, and the query method reads that flag to
 * choose which success branch applies.
 */
package com.cytatia.service.impl;

import com.cytatia.enumeration.OrderType;
import com.cytatia.enumeration.TradeType;
import com.cytatia.pojo.Member;
import com.cytatia.pojo.Order;
import com.cytatia.pojo.OuterUserInfo;
import com.cytatia.stage.service.impl.StageConsumeRecordService;
import com.cytatia.stage.service.impl.StageMemberService;
import com.cytatia.util.DateUtils;
import com.cytatia.util.SharedUtils;
import com.cytatia.util.Signature;
import com.cytatia.util.WebUtils;
import com.cytatia.util.XMLParser;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 微信支付下单
 * <p>Description: 微信支付下单</p>
 *
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class WeChatPayService  {
    protected final static Logger LOG = LoggerFactory.getLogger(WeChatPayService.class);
    @Resource
    OrderService orderService;
    @Resource
    StageConsumeRecordService stageConsumeRecordService;
    @Resource
    StageMemberService stageMemberService;
    @Resource
    ThirdPartyApIService thirdPartyApIService;
    /**
     * Base address from the wechat.pay.url property; "/pay/unifiedorder" and "/pay/orderquery" are
     * appended to it.
     */
    @Value("${wechat.pay.url}")
    String payUrl;

    /**
     * Returns orderId, code_url and prepay_id on success, and also nonceStr, timeStamp and sign
     * for APP payments. It returns null on a bad response signature, on a non-success result or on
     * any caught exception.
     */
    public   Map<String,Object> weChatPayPost(Integer memberId, OuterUserInfo outerUserInfo, TradeType tradeType, String ip, String openId){
        LOG.error("【微信支付】进入统一下单处理");
        Map<Object, Object> paramMap = new HashMap<Object, Object>();
        String orderId= com.cytatia.util.RandomUtils.getEightRandom();
        Member member = stageMemberService.getMemberById(memberId);
        // Amount in fen. User ids 128, 27 and 32 always pay 1; everyone else pays the member price
        // times 100. Because intValue drops any fraction before the multiply, a price of 99 gives
        // 9900, and a price of 9.9 gives 900.
        Integer price = (outerUserInfo.getUserId().longValue()==128L||outerUserInfo.getUserId().longValue()==27L||outerUserInfo.getUserId().longValue()==32L)?1:(member.getPrice().intValue()*100);
        // The order starts in OrderType.WAIT and exists only in memory until the unified order
        // succeeds.
        Order order = new Order(null, orderId,member.getMemberName(), 1, OrderType.WAIT.getType(), outerUserInfo.getUserId().intValue(), memberId.toString(), null, 1, new Date(), null, null, price,tradeType.getType());
        String appId=""; //公众号唯一标识
        String mchId=""; //商户号
        // NATIVE and JSAPI share one appid and merchant number, and APP uses another pair. Any
        // other TradeType leaves both as empty strings.
        switch(tradeType)
        {
            case NATIVE:
            case JSAPI:
                appId = "YOUR_MP_APP_ID";
                mchId = "YOUR_MP_MCH_ID";
                break;
            case APP:
                appId = "YOUR_APP_APP_ID";
                mchId = "YOUR_APP_MCH_ID";
                break;
        }
        try{
            paramMap.put("appid", appId);
            paramMap.put("mch_id", mchId);
            // A fresh 32-character nonce is generated for every request.
            paramMap.put("nonce_str", com.cytatia.util.RandomUtils.getRandomStringByLength(32));
            paramMap.put("body", "示例商城平台-服务产品购买");
            paramMap.put("out_trade_no",order.getTradeNo());  //订单号
            paramMap.put("total_fee",order.getPrice()); //订单金额（单位为分）
            paramMap.put("spbill_create_ip",ip);//ip地址
            paramMap.put("notify_url","http://www.shop.example/weChatPay/weChatPayResultCallback/");  // 回调地址
            paramMap.put("trade_type", tradeType.getDescription());  //支付类型
            // The phone number travels as attach. The query and callback methods read it back from
            // WeChat and pass it as the first argument to smsDoPostAPI.
            paramMap.put("attach",outerUserInfo.getPhoneNum().toString());  //附加数据：用户手机号
            // openid is only sent when one is supplied, so blank values never become an empty
            // parameter.
            if (StringUtils.isNotBlank(openId))
            {
                paramMap.put("openid", openId);
            }
            // The signature covers the map as it stands. Every parameter must be added before this
            // call, and sign itself is added afterwards.
            String sign = Signature.getSign(paramMap,tradeType);  //获取sign签名
            paramMap.put("sign", sign);  //签名
            LOG.error("统一下单请求的XML为："+ XMLParser.converterPayParams(paramMap));
            String xmlResult = WebUtils.httpPost(payUrl + "/pay/unifiedorder", XMLParser.converterPayParams(paramMap),1,null);
            LOG.error("【微信支付】统一下单返回数据："+ xmlResult );
            Map<Object, Object> mapResult = XMLParser.getMapFromXML(xmlResult, "xml");
            String result_code = SharedUtils.getMapValue(mapResult, "result_code");
            String return_msg = SharedUtils.getMapValue(mapResult, "return_msg");
            String code_url = SharedUtils.getMapValue(mapResult, "code_url");
            String prepay_id = SharedUtils.getMapValue(mapResult, "prepay_id");
            Map<String, Object> resultMap = new HashMap<String, Object>();
            // The response fields are trusted only if the response signature checks out. Otherwise
            // nothing is saved and null is returned.
            if (Signature.checkIsSignValidFromResponseString(xmlResult,tradeType))
            {
                if (return_msg.equals("OK")&&result_code.equals("SUCCESS"))
                 {
                      LOG.error("【微信支付】##下单成功##");
                      // The order is stored only at this point, so a rejected unified order leaves
                      // no record for the query or callback to find.
                      orderService.saveOrUpdateOrder(order,"SAVE");
                      resultMap.put("orderId",orderId);
                      resultMap.put("code_url",code_url);
                      resultMap.put("prepay_id",prepay_id);
                      // An APP client needs its own signature over appid, partnerid, prepayid,
                      // package, noncestr and timestamp. It uses a new nonce and a ten-digit
                      // timestamp, and both are returned so the client sends exactly the signed
                      // values.
                      if(tradeType==TradeType.APP)
                      {
                          String nonceStr= com.cytatia.util.RandomUtils.getRandomStringByLength(32);
                          String timeStamp= DateUtils.getCurrentTimeTen();
                          resultMap.put("nonceStr",nonceStr);
                          resultMap.put("timeStamp",timeStamp);
                          Map<Object, Object> appMap = new HashMap<Object, Object>();
                          appMap.put("appid", "YOUR_APP_APP_ID");
                          appMap.put("noncestr", nonceStr);
                          appMap.put("timestamp", timeStamp);
                          appMap.put("package", "Sign=WXPay");
                          appMap.put("prepayid", prepay_id);
                          appMap.put("partnerid","YOUR_APP_MCH_ID");
                          resultMap.put("sign", Signature.getSign(appMap, TradeType.APP));  // 当trade_type=APP时
                      }
                      return resultMap;
                  }else{
                      LOG.error("【微信支付】下单失败{}" ,return_msg);
                      return null;
                 }
            }else{
                LOG.error("【微信支付】参数有可能被篡改");
                return null;
            }
        } catch (DocumentException e){
            LOG.error("【微信支付】XML转换MAP异常", e);
        } catch (Exception e) {
            LOG.error("【微信支付】系统异常", e);
        }
        return null;
    }


    /**
     * 类似bd一样查询微信支付方
     * @param orderId
     * @param tradeType 主要为获取商户号和公众服务号
     * @return
     */
    public   boolean findWeChatPayPostResult(String orderId,TradeType tradeType)
    {
        // Uses the same credential choice as weChatPayPost, so the query must be made with the
        // trade type the order was created with.
        String appId=""; //公众号唯一标识
        String mchId=""; //商户号
        switch(tradeType)
        {
            case NATIVE:
            case JSAPI:
                appId = "YOUR_MP_APP_ID";
                mchId = "YOUR_MP_MCH_ID";
                break;
            case APP:
                appId = "YOUR_APP_APP_ID";
                mchId = "YOUR_APP_MCH_ID";
                break;
        }
        Map<Object, Object> paramMap = new HashMap<Object, Object>();
        paramMap.put("appid",appId); //APPID:公众号唯一标识;
        paramMap.put("mch_id",mchId); //商户号;
        paramMap.put("out_trade_no",orderId); //商户订单号:商户订单号与微信订单号二选一
        paramMap.put("nonce_str",com.cytatia.util.RandomUtils.getRandomStringByLength(32)); //随机字符串
        String sign = Signature.getSign(paramMap,tradeType);
        paramMap.put("sign",sign); //签名
        // flag starts true and remains true in one more case: trade_state is SUCCESS and the order
        // has already left WAIT without a callback. Each failure path sets it to false.
        boolean flag = true;
        String xmlResult = WebUtils.httpPost(payUrl + "/pay/orderquery", XMLParser.converterPayParams(paramMap),1,null);
        LOG.error("【微信支付】查询订单返回结果："+ xmlResult);
        try{
            if(!Signature.checkIsSignValidFromResponseString(xmlResult,tradeType)) //验证返回结果的签名;
            {
               LOG.error("【微信支付】查询订单时参数可能被篡改:");
               flag =  false;
               return flag;
            }else{
                Map<Object, Object> resultMap = XMLParser.getMapFromXML(xmlResult, "xml");
                String return_code = SharedUtils.getMapValue(resultMap,"return_code");
                String result_code = SharedUtils.getMapValue(resultMap,"result_code");
                String return_msg = SharedUtils.getMapValue(resultMap,"return_msg");
                String trade_state = SharedUtils.getMapValue(resultMap,"trade_state");
                String err_code = SharedUtils.getMapValue(resultMap,"err_code");
                String attach = SharedUtils.getMapValue(resultMap, "attach");
                // ORDERNOTEXIST only clears the flag; the result still depends on the trade_state
                // check that follows. When no trade_state is returned, the method ends there with
                // false.
                if (StringUtils.isNotBlank(err_code)&&err_code.equals("ORDERNOTEXIST"))  //订单不存在;
                {
                    flag =  false;
                }
                // Only SUCCESS and PAYERROR go on. Any other state, such as unpaid, closed or
                // paying, returns false with the order untouched.
                if(trade_state==null||!trade_state.equals("SUCCESS")&&!trade_state.equals("PAYERROR")) //订单状态为未支付、已关闭或支付中等状态;
                {
                    flag =  false;
                    return flag;
                }
                if(return_code.equals("SUCCESS")&&result_code.equals("SUCCESS"))//成功失败状态;
                {
                   String out_trade_no = resultMap.get("out_trade_no").toString();
                   String transaction_id = SharedUtils.getMapValue(resultMap,"transaction_id");
                   Order order = orderService.getOrderByTradeNo(out_trade_no);
                   if (order==null)  //订单不存在时;
                   {
                         return  false;
                   }

                    // This covers the case where no callback has arrived yet (successReturn below
                    // 1) and the order is still WAIT, so the query does the success handling
                    // itself. The success fields are set on the order here, but no
                    // saveOrUpdateOrder call follows; storing them is left to
                    // paySuccessDataHandle.
                    if(trade_state.equals("SUCCESS")&&order.getSuccessReturn().intValue()<1&&order.getOrderStatus().intValue()==OrderType.WAIT.getType()) //支付成功后尚未处理、也没有成功返回时;
                    {
                         LOG.error("【微信支付】回调结果1：" + order.getSuccessReturn());
                         order.setSucceedTime(new Date());
                         order.setOrderStatus(OrderType.SUCCESS.getType());
                         order.setTransactionId(transaction_id);
                         Integer result = stageConsumeRecordService.paySuccessDataHandle(order);
                         // Only a negative result counts as failure here, whereas the callback
                         // also treats 0 as failure.
                         if(result< 0)
                         {
                             LOG.error("【微信支付】微信支付成功，内部系统更新订单异常。");
                             flag = false;
                         }else{
                             flag = true;
                             thirdPartyApIService.smsDoPostAPI(attach,order.getGoodsName(), "130838");
                         }
                    }

                    // The condition successReturn == 1 excludes the previous block, so at most one
                    // of the two runs. This block repeats the success handling only if the order
                    // is still WAIT after the callback.
                    if(trade_state.equals("SUCCESS")&&order.getSuccessReturn().intValue()==1)
                    { //支付成功且已有过回调返回(successReturn=1);
                        LOG.error("【微信支付】回调结果2：" + order.getSuccessReturn());
                        if(order.getOrderStatus().intValue()==OrderType.WAIT.getType()) //订单状态尚未更新为成功时补做成功处理
                        {
                            order.setSucceedTime(new Date());
                            order.setOrderStatus(OrderType.SUCCESS.getType());
                            order.setTransactionId(transaction_id);
                            Integer result = stageConsumeRecordService.paySuccessDataHandle(order);
                            if(result< 0)
                            {
                                LOG.error("【微信支付】微信支付成功，内部系统更新订单异常。");
                                flag = false;
                            }else{
                                flag = true;
                                thirdPartyApIService.smsDoPostAPI(attach,order.getGoodsName(), "130838");
                            }
                        }else{
                            flag = true;
                        }
                    }

                    // When payment fails, the order is marked FAIL and saved, and the query
                    // returns false.
                    if(trade_state.equals("PAYERROR")) //支付失败处理;
                    {
                         order.setOrderStatus(OrderType.FAIL.getType());
                         orderService.saveOrUpdateOrder(order,"UPDATE");
                         LOG.error("【微信支付】微信支付失败 " );
                         flag = false;
                         return flag;
                    }
                }else{
                     LOG.error("【微信支付】查询出错:{}", return_msg);
                     flag =  false;
                     return flag;
                }
             }
        }catch (DocumentException e) {
             LOG.error("【微信支付】查询订单时异常", e);
             flag =  false;
         } return flag;
    }

    /**
     * 异步回调接口
     * @param request
     * @param response
     * @return
     */
    synchronized public Map<Object, Object> weChatPayResultCallback(HttpServletRequest request, HttpServletResponse response) {
        // Because the method is synchronized, concurrent notifications to this service instance
        // run one at a time, so the WAIT check below is not interleaved within one instance.
        Map<Object, Object> resultMap = new HashMap<Object, Object>();
        // Reads the raw XML body of the notification request.
        String ioParams = com.cytatia.util.IOHandle.getIoParams(request);
        try {
            LOG.error("【微信支付】支付回调请求的XML：" + ioParams );
            Map<Object, Object> map = XMLParser.getMapFromXML(ioParams, "xml");
            String return_code = SharedUtils.getMapValue(map, "return_code");
            String result_code = SharedUtils.getMapValue(map, "result_code");
            String err_code_des = SharedUtils.getMapValue(map, "err_code_des");
            String out_trade_no = SharedUtils.getMapValue(map, "out_trade_no");
            String attach = SharedUtils.getMapValue(map, "attach");
            LOG.error("【微信支付】返回的订单号：" + out_trade_no);
            // Every notification is verified with the NATIVE signing settings, whatever trade type
            // created the order.
            Boolean result = Signature.checkIsSignValidFromResponseString(ioParams,TradeType.NATIVE);
            if (result) {
                // A notification without a trade number is acknowledged with SUCCESS/OK and
                // changes nothing.
                if(StringUtils.isNotBlank(out_trade_no)) {
                    Order order = orderService.getOrderByTradeNo(out_trade_no);
                    // successReturn is set to 1 and saved before the status check.
                    // findWeChatPayPostResult depends on this flag to tell that a notification
                    // came in.
                    order.setSuccessReturn(1);  //这里确定有返回了赋值为1;
                    orderService.saveOrUpdateOrder(order,"UPDATE");
                    // A repeated notification for an order that is already SUCCESS is acknowledged
                    // without running paySuccessDataHandle or sending the SMS again.
                    if(order.getOrderStatus().equals(OrderType.SUCCESS.getType())){
                        resultMap.put("return_code", "SUCCESS");
                        resultMap.put("return_msg", "OK");
                        return resultMap;
                    }
                    if (return_code.equals("SUCCESS")&&"SUCCESS".equals(result_code)) {
                        String transaction_id = SharedUtils.getMapValue(map, "transaction_id");
                        order.setSucceedTime(new Date());
                        order.setOrderStatus(OrderType.SUCCESS.getType());
                        order.setTransactionId(transaction_id);
                        Integer flag = stageConsumeRecordService.paySuccessDataHandle(order);
                        // Only a positive result counts as a successful update. Zero or a negative
                        // value is logged as an internal failure.
                        if (flag>0) {
                            LOG.error("【微信支付】微信支付成功，订单修改成功。");
                            resultMap.put("return_code", "SUCCESS");
                            resultMap.put("return_msg", "OK");
                            thirdPartyApIService.smsDoPostAPI(attach,order.getGoodsName(), "130838");
                        } else {
                            LOG.error("【微信支付】微信支付成功，内部系统更新订单异常。");
                            resultMap.put("return_code", "SUCCESS");
                            resultMap.put("return_msg", "OK");
                        }
                    } else {
                        // A failed payment gets a FAIL reply, and the order is marked FAIL and
                        // saved.
                        LOG.error("【微信支付】支付失败" +err_code_des);
                        resultMap.put("return_code", "FAIL");
                        resultMap.put("return_msg", "支付失败");
                        order.setOrderStatus(OrderType.FAIL.getType());
                        orderService.saveOrUpdateOrder(order,"UPDATE");
                        return resultMap;
                    }
                } else {
                    LOG.error("【微信支付】此订单查询不到暂不做任何处理：" + out_trade_no);
                    resultMap.put("return_code", "SUCCESS");
                    resultMap.put("return_msg", "OK");
                    return resultMap;
                }
            }else{
                LOG.error("【微信支付】参数有可能被篡改");
                // A bad signature yields null rather than a FAIL map.
                return null;
            }
        } catch (DocumentException e) {
            LOG.error("【微信支付】 解析XML异常。", e);
        }
        // After an XML parse error, the map is still empty at this point.
        return resultMap;
    }
}
