/*
 * Calls the server's payment endpoints to create QR payment orders for a tariff or a balance
 * top-up, pay a tariff from the balance, check an order's status, start a trial and read payment
 * history. Each POST goes through post, and errorText turns a response's message or error code
 * into text for the user. create, topup and history throw on failure, while payFromBalance and
 * activateTrial return null on success or an error string. check only needs the Order that create
 * or topup returned, since it sends just its orderId.
 */
package com.pritelix.tv;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Платежи и баланс через API сервера.
 */
public final class Payments {

    private Payments() {
    }

    /** Тариф недоступен для указанного ключа. */
    public static final class NotForThisKey extends Exception {
    }

    /** Созданный заказ: ссылка на оплату и картинка QR. */
    public static final class Order {
        public final String orderId, payUrl, qrImage;
        public final double amount;

        /**
         * Builds an order that has only an id, with empty links and a zero amount; check reads
         * nothing but orderId.
         */
        Order(String orderId) {
            this(orderId, "", "", 0);
        }

        Order(String orderId, String payUrl, String qrImage, double amount) {
            this.orderId = orderId;
            this.payUrl = payUrl;
            this.qrImage = qrImage;
            this.amount = amount;
        }
    }

    /** Создаёт заказ на оплату тарифа через QR ЮKassa. */
    public static Order create(int tariffId, Integer vpnKeyId) throws Exception {
        JSONObject r = post("/api/pay/create", body(tariffId, vpnKeyId).put("payment_method", "yookassa_qr"));
        // NotForThisKey is thrown only when a key id was sent; without one, tariff_not_found falls
        // through to the generic error below.
        if (vpnKeyId != null && "tariff_not_found".equals(r.optString("error"))) {
            throw new NotForThisKey();
        }
        // A usable order needs both order_id and qr_url; otherwise the exception carries the
        // server's message or the mapped code text.
        if (!r.has("order_id") || !r.has("qr_url")) throw new Exception(errorText(r));
        // A missing qr_image_url becomes "" and a missing amount_rub becomes NaN, because
        // optDouble returns NaN by default.
        return new Order(r.getString("order_id"), r.getString("qr_url"),
                r.optString("qr_image_url"), r.optDouble("amount_rub"));
    }

    /** Оплата тарифа с баланса. Null — успех. */
    public static String payFromBalance(int tariffId, Integer vpnKeyId) throws NotForThisKey {
        try {
            JSONObject r = post("/api/pay/create", body(tariffId, vpnKeyId).put("payment_method", "balance"));
            if (vpnKeyId != null && "tariff_not_found".equals(r.optString("error"))) {
                throw new NotForThisKey();
            }
            // Only status "paid" counts as success; any other status is turned into a message.
            return "paid".equals(r.optString("status")) ? null : errorText(r);
        } catch (NotForThisKey e) {
            // Rethrown here so that the broader catch below does not turn it into a connection
            // message.
            throw e;
        } catch (Exception e) {
            // Every other failure, including malformed JSON, is reported as no connection.
            return "Нет связи с сервером";
        }
    }

    /** Создаёт заказ на пополнение баланса. */
    public static Order topup(int amountRub) throws Exception {
        JSONObject r = post("/api/balance/topup", new JSONObject().put("amount_rub", amountRub));
        if (!r.has("order_id") || !r.has("qr_url")) throw new Exception(errorText(r));
        return new Order(r.getString("order_id"), r.getString("qr_url"),
                r.optString("qr_image_url"), r.optDouble("amount_rub"));
    }

    /** История платежей аккаунта (/api/history). */
    public static JSONArray history() throws Exception {
        // Throws if the response has no items array.
        return new JSONObject(Http.get("/api/history", 20000)).getJSONArray("items");
    }

    /** Статус заказа; без статуса в ответе — pending. */
    public static String check(Order o) throws Exception {
        // A response without a status is treated as still pending.
        return post("/api/pay/check", new JSONObject().put("order_id", o.orderId))
                .optString("status", "pending");
    }

    /** Запускает публичный пробный период. Null — успех. */
    public static String activateTrial() {
        try {
            JSONObject result = post("/api/public/trial/create", new JSONObject());
            // A trial also reports success through the status "paid".
            return "paid".equals(result.optString("status")) ? null : errorText(result);
        } catch (Exception e) {
            return "Нет связи с сервером";
        }
    }

    private static JSONObject body(int tariffId, Integer vpnKeyId) throws Exception {
        JSONObject body = new JSONObject().put("tariff_id", tariffId);
        // When no key is given, vpn_key_id is left out entirely, and the body carries only the
        // tariff.
        if (vpnKeyId != null) body.put("vpn_key_id", vpnKeyId);
        return body;
    }

    private static JSONObject post(String path, JSONObject body) throws Exception {
        return Http.post(path, body, 30000);
    }

    private static String errorText(JSONObject r) {
        String msg = r.optString("message");
        // A non-empty server message always takes priority over the code mapping.
        if (!msg.isEmpty()) return msg;
        String code = r.optString("error");
        return switch (code) {
            case "tariff_not_found" -> "Тариф недоступен";
            case "key_not_found" -> "Ключ не найден";
            case "insufficient_balance" -> "Недостаточно средств на балансе";
            case "balance_payment_disabled" -> "Оплата с баланса отключена";
            case "unauthorized" -> "Войдите заново";
            case "rate_limited" -> "Слишком много попыток, подождите немного";
            // Used for unknown codes and for responses with no error field at all.
            default -> "Не удалось создать платёж";
        };
    }
}
